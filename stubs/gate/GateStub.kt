package stubs.gate

// Stands in for the gate (RatelKey), the outside sign-in service Burrow has no local accounts
// without, and for its relay. Plain and in memory, one burrow per stand-in:
//  - every /gate/* call BurrowGateClient makes, each checked with RequestSigner against the burrow's
//    slug and handoff secret (a wrong signature answers 401);
//  - the claim handoff HandoffTokens drives (/gate/claim/begin, /gate/claim/redeem, unsigned), with
//    GET /claim?challenge= (a page with an Approve button) and POST /stub/claims/{challenge}/approve;
//  - the relay's side of AuthSession (/relay/hello, /relay/certificate), issuing certificates from
//    an in-memory CA;
//  - POST /stub/sessions {"email": ...} signs a member in (an invited member on first sign-in) and
//    answers {"token": ...}, so tests can act as someone other than the owner.
// The owner account (owner@example.test, password "stand-in-password") holds every capability.
// Point the burrow's gate URL and issuer at the stand-in's address.
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.gate.GateStubKt \
//       -Dexec.args="8088 <handoff-secret> [slug] [relay-domain]"

import com.brinoza.burrow.access.auth.AuthSession
import com.brinoza.burrow.access.handoff.ClaimedBurrow
import com.brinoza.burrow.access.handoff.HandoffTokens
import com.brinoza.challenge.Sha256Hasher
import com.brinoza.deploy.signing.DeployNonceStore
import com.brinoza.deploy.signing.RequestSigner
import com.brinoza.security.gate.BurrowAccountName
import com.brinoza.security.gate.BurrowAccountResolveRequest
import com.brinoza.security.gate.BurrowAccountResolveResult
import com.brinoza.security.gate.BurrowAddresses
import com.brinoza.security.gate.BurrowAuthPosture
import com.brinoza.security.gate.BurrowAvatarChange
import com.brinoza.security.gate.BurrowCapability
import com.brinoza.security.gate.BurrowGateValidation
import com.brinoza.security.gate.BurrowInvite
import com.brinoza.security.gate.BurrowMemberDisable
import com.brinoza.security.gate.BurrowMemberList
import com.brinoza.security.gate.BurrowMemberRemoval
import com.brinoza.security.gate.BurrowMemberRoleChange
import com.brinoza.security.gate.BurrowMemberView
import com.brinoza.security.gate.BurrowPasswordChange
import com.brinoza.security.gate.BurrowPasswordError
import com.brinoza.security.gate.BurrowReachability
import com.brinoza.security.gate.BurrowRelayFallback
import com.brinoza.security.gate.BurrowRoleDelete
import com.brinoza.security.gate.BurrowRoleList
import com.brinoza.security.gate.BurrowRoleSave
import com.brinoza.security.gate.BurrowRoleView
import com.brinoza.security.gate.BurrowSessionList
import com.brinoza.security.gate.BurrowSessionView
import com.brinoza.security.gate.BurrowUsernameChange
import com.brinoza.security.gate.BurrowUsernameError
import com.brinoza.security.gate.PasswordRefusal
import com.brinoza.security.gate.RelayCertRequest
import com.brinoza.security.gate.RelayCertResponse
import com.brinoza.security.gate.RelayHello
import com.brinoza.security.gate.TunnelAuthRequest
import com.brinoza.security.gate.UsernameRefusal
import com.brinoza.security.gate.Verb
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.origin
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/** One account at the gate. A null password means a passwordless account. */
private class Account(val id: String, var username: String, val email: String, var password: String?, var avatar: String = "")

/** A place in the burrow's roster: a signed-up account, or an invite still [pending]. */
private class Member(
    val email: String,
    var accountId: String?,
    var roleId: String,
    val since: Long,
    var disabled: Boolean = false,
    var disabledAt: Long = 0L,
)

private class Role(val id: String, var name: String, var capabilities: List<String>, val seeded: Boolean)

private class Session(val id: String, val token: String, val accountId: String, val device: String?, val ip: String?, val createdAt: Long) {
    @Volatile var lastSeenAt: Long = createdAt
}

private class Claim(val challenge: String, var approved: Boolean = false)

/** Who a signed call is for: the session when one was sent and is alive. */
private class Caller(val session: Session?, val account: Account?, val member: Member?, val role: Role?)

/** The stand-in's state and routes for one burrow, [slug] with [handoffSecret]. */
class GateStub(
    val slug: String,
    private val handoffSecret: String,
    val relayDomain: String,
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val random = SecureRandom()
    private val lock = Any()
    private val nonces = object : DeployNonceStore {
        private val seen = ConcurrentHashMap<String, Long>()
        override fun recordIfAbsent(nonce: String, now: Long): Boolean {
            seen.values.removeIf { now - it > RequestSigner.NONCE_TTL_MILLIS }
            return seen.putIfAbsent(nonce, now) == null
        }
    }

    private val owner = Account("acct-owner", "owner", OWNER_EMAIL, OWNER_PASSWORD)
    private val accounts = linkedMapOf(owner.id to owner)
    private val roles = linkedMapOf(
        "owner" to Role("owner", "Owner", BurrowCapability.ALL.map { it.wireKey() }, seeded = true),
        "viewer" to Role("viewer", "Viewer", BurrowCapability.ALL.filter { it.verb == Verb.READ }.map { it.wireKey() }, seeded = true),
    )
    private val members = mutableListOf(Member(OWNER_EMAIL, owner.id, "owner", System.currentTimeMillis()))
    private val sessions = ConcurrentHashMap<String, Session>()
    private val claims = ConcurrentHashMap<String, Claim>()
    private val avatars = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val relayCa = RelayCa()

    fun module(app: Application) = app.routing {
        post("/gate/claim/begin") {
            val challenge = decode(BeginBody.serializer(), call.receive<String>())?.challenge
            if (challenge == null || !HEX64.matches(challenge)) return@post error(call, 400, "Invalid challenge")
            claims[challenge] = Claim(challenge)
            call.respondText("", status = HttpStatusCode.NoContent)
        }
        post("/gate/claim/redeem") {
            val body = decode(RedeemBody.serializer(), call.receive<String>()) ?: return@post error(call, 400, "Invalid request")
            val claim = claims[body.code] ?: return@post error(call, 404, "No such claim")
            if (Sha256Hasher.sha256(body.verifier) != claim.challenge) return@post error(call, 400, "Verifier doesn't match")
            if (!claim.approved) return@post call.respondText("{\"pending\":true}", ContentType.Application.Json, HttpStatusCode.Accepted)
            claims.remove(body.code)
            val session = openSession(owner, body.device, body.ip)
            respond(call, ClaimedBurrow.serializer(), ClaimedBurrow(slug, handoffSecret, owner.id, owner.username, session.token))
        }
        get("/claim") {
            val challenge = call.request.queryParameters["challenge"].orEmpty()
            val known = claims.containsKey(challenge)
            call.respondText(
                if (known) {
                    "<html><body><p>Claim burrow <b>$slug</b> as $OWNER_EMAIL?</p>" +
                        "<form method=\"post\" action=\"/stub/claims/$challenge/approve\"><button>Approve</button></form></body></html>"
                } else {
                    "<html><body><p>No such claim.</p></body></html>"
                },
                ContentType.Text.Html,
                if (known) HttpStatusCode.OK else HttpStatusCode.NotFound,
            )
        }
        post("/stub/claims/{challenge}/approve") {
            val claim = claims[call.parameters["challenge"]] ?: return@post error(call, 404, "No such claim")
            claim.approved = true
            call.respondText("Approved. Return to your burrow.", ContentType.Text.Plain)
        }
        post("/stub/sessions") {
            val email = decode(SignInBody.serializer(), call.receive<String>())?.email
            val account = synchronized(lock) { email?.let(::signUp) } ?: return@post error(call, 404, "No such member")
            call.respondText("{\"token\":\"${openSession(account, "stand-in", call.request.origin.remoteHost).token}\"}", ContentType.Application.Json)
        }

        signed("/gate/validate", session = true) { caller, _ ->
            val account = caller.account!!
            respond(
                call, BurrowGateValidation.serializer(),
                BurrowGateValidation(
                    sessionId = caller.session!!.id,
                    accountId = account.id,
                    username = account.username,
                    email = account.email,
                    avatar = account.avatar,
                    sessionExpiresAt = caller.session.createdAt + SESSION_MILLIS,
                    capabilities = caller.role!!.capabilities,
                    owner = account === owner,
                    roleName = caller.role.name,
                ),
            )
        }
        signed("/gate/logout", session = true) { caller, _ ->
            sessions.remove(caller.session!!.token)
            call.respondText("", status = HttpStatusCode.NoContent)
        }
        signed("/gate/sessions", session = true) { caller, _ ->
            val list = sessions.values.sortedBy { it.createdAt }.map {
                BurrowSessionView(it.id, it === caller.session, it.accountId == caller.account!!.id,
                    accounts[it.accountId]?.username.orEmpty(), it.device, it.ip, it.lastSeenAt, it.createdAt)
            }
            respond(call, BurrowSessionList.serializer(), BurrowSessionList(list))
        }
        signed("/gate/sessions/revoke", session = true) { caller, _ ->
            val target = sessions.values.firstOrNull { it.id == call.request.headers["X-Ratel-Burrow-Target"] }
                ?: return@signed error(call, 404, "No such session")
            if (target.accountId != caller.account!!.id && caller.account !== owner) return@signed error(call, 403, "Not your session")
            sessions.remove(target.token)
            call.respondText("", status = HttpStatusCode.NoContent)
        }
        signed("/gate/auth-posture", session = true) { caller, _ ->
            val account = caller.account!!
            respond(call, BurrowAuthPosture.serializer(),
                BurrowAuthPosture(0, false, account.password == null, "password", account.password != null))
        }
        signed("/gate/password", session = true) { caller, body ->
            val change = decode(BurrowPasswordChange.serializer(), body) ?: return@signed error(call, 400, "Invalid request")
            val account = caller.account!!
            val refusal = when {
                account.password != null && change.currentPassword != account.password ->
                    BurrowPasswordError(PasswordRefusal.WRONG_PASSWORD, "currentPassword", "That isn't your current password.")
                change.newPassword.length < 8 ->
                    BurrowPasswordError(PasswordRefusal.WEAK_PASSWORD, "newPassword", "Use at least 8 characters.")
                else -> null
            }
            if (refusal != null) return@signed respond(call, BurrowPasswordError.serializer(), refusal, 422)
            account.password = change.newPassword
            if (change.signOutOtherDevices) sessions.values.removeIf { it.accountId == account.id && it !== caller.session }
            call.respondText("", status = HttpStatusCode.NoContent)
        }
        signed("/gate/username", session = true) { caller, body ->
            val name = decode(BurrowUsernameChange.serializer(), body)?.username?.trim() ?: return@signed error(call, 400, "Invalid request")
            val refusal = synchronized(lock) {
                when {
                    !USERNAME.matches(name) -> BurrowUsernameError(UsernameRefusal.INVALID_USERNAME, "Use 3-32 of a-z, 0-9, '.', '_' or '-'.")
                    accounts.values.any { it.username == name && it !== caller.account } ->
                        BurrowUsernameError(UsernameRefusal.USERNAME_TAKEN, "That username is taken.")
                    else -> null.also { caller.account!!.username = name }
                }
            }
            if (refusal != null) return@signed respond(call, BurrowUsernameError.serializer(), refusal, 422)
            call.respondText(buildJsonObject { put("username", name) }.toString(), ContentType.Application.Json)
        }
        signed("/gate/avatar", session = true) { caller, body ->
            val change = decode(BurrowAvatarChange.serializer(), body)
            val upload = change?.upload
            val avatar = when {
                upload != null -> {
                    val bytes = runCatching { Base64.getDecoder().decode(upload.base64) }.getOrNull()
                    if (!upload.mime.startsWith("image/") || bytes == null || bytes.isEmpty()) {
                        return@signed call.respondText(buildJsonObject { put("message", "That isn't an image.") }.toString(),
                            ContentType.Application.Json, HttpStatusCode.UnprocessableEntity)
                    }
                    newId("av").also { avatars[it] = upload.mime to bytes }
                }
                change?.supplied != null -> change.supplied!!
                else -> return@signed call.respondText(buildJsonObject { put("message", "No avatar given.") }.toString(),
                    ContentType.Application.Json, HttpStatusCode.BadRequest)
            }
            caller.account!!.avatar = avatar
            call.respondText(buildJsonObject { put("avatar", avatar) }.toString(), ContentType.Application.Json)
        }
        signed("/gate/avatar/bytes", session = false) { _, body ->
            val id = decode(IdBody.serializer(), body)?.id
            val image = avatars[id] ?: accounts[id]?.avatar?.let { avatars[it] } ?: return@signed error(call, 404, "No such avatar")
            call.respondBytes(image.second, ContentType.parse(image.first))
        }

        members("/gate/members", Verb.READ) { _, _ -> null }
        members("/gate/members/invite", Verb.WRITE) { _, body ->
            val invite = decode(BurrowInvite.serializer(), body) ?: return@members "Invalid request"
            val email = invite.email.trim().lowercase()
            when {
                !email.contains('@') -> "That isn't an email address."
                invite.roleId !in roles || invite.roleId == "owner" -> "No such role."
                members.any { it.email == email } -> "$email is already a member."
                else -> null.also { members += Member(email, null, invite.roleId, System.currentTimeMillis()) }
            }
        }
        members("/gate/members/role", Verb.WRITE) { _, body ->
            val change = decode(BurrowMemberRoleChange.serializer(), body) ?: return@members "Invalid request"
            val member = members.firstOrNull { it.accountId == change.accountId }
            when {
                member == null -> "No such member."
                member.accountId == owner.id -> "The owner's role can't change."
                change.roleId !in roles || change.roleId == "owner" -> "No such role."
                else -> null.also { member.roleId = change.roleId }
            }
        }
        members("/gate/members/disable", Verb.WRITE) { _, body ->
            val change = decode(BurrowMemberDisable.serializer(), body) ?: return@members "Invalid request"
            val member = members.firstOrNull { it.accountId == change.accountId }
            when {
                member == null -> "No such member."
                member.accountId == owner.id -> "The owner can't be disabled."
                else -> null.also {
                    member.disabled = change.disabled
                    member.disabledAt = if (change.disabled) System.currentTimeMillis() else 0L
                }
            }
        }
        members("/gate/members/remove", Verb.DELETE) { _, body ->
            val removal = decode(BurrowMemberRemoval.serializer(), body) ?: return@members "Invalid request"
            val member = members.firstOrNull {
                (removal.accountId != null && it.accountId == removal.accountId) ||
                    (removal.accountId == null && it.accountId == null && it.email == removal.email?.trim()?.lowercase())
            }
            when {
                member == null -> "No such member."
                member.accountId == owner.id -> "The owner can't be removed."
                else -> null.also {
                    members.remove(member)
                    sessions.values.removeIf { it.accountId == member.accountId }
                }
            }
        }

        roles("/gate/roles", Verb.READ) { null }
        roles("/gate/roles/save", Verb.WRITE) { body ->
            val save = decode(BurrowRoleSave.serializer(), body) ?: return@roles "Invalid request"
            val unknown = save.capabilities.filter { BurrowCapability.fromWire(it) == null }
            val existing = save.id?.let { roles[it] }
            when {
                save.name.isBlank() -> "A role needs a name."
                unknown.isNotEmpty() -> "Unknown capabilities: ${unknown.joinToString()}"
                save.id != null && existing == null -> "No such role."
                existing?.seeded == true -> "Built-in roles can't change."
                existing != null -> null.also { existing.name = save.name.trim(); existing.capabilities = save.capabilities.distinct() }
                else -> null.also { newId("role").let { id -> roles[id] = Role(id, save.name.trim(), save.capabilities.distinct(), false) } }
            }
        }
        roles("/gate/roles/delete", Verb.DELETE) { body ->
            val delete = decode(BurrowRoleDelete.serializer(), body) ?: return@roles "Invalid request"
            val role = roles[delete.id]
            val holders = members.filter { it.roleId == delete.id }
            when {
                role == null -> "No such role."
                role.seeded -> "Built-in roles can't be deleted."
                holders.isNotEmpty() && delete.reassignTo == null -> "Move this role's ${holders.size} member(s) to another role first."
                delete.reassignTo != null && (delete.reassignTo !in roles || delete.reassignTo == delete.id || delete.reassignTo == "owner") ->
                    "No such role to move members to."
                else -> null.also {
                    holders.forEach { it.roleId = delete.reassignTo!! }
                    roles.remove(delete.id)
                }
            }
        }

        signed("/gate/reachability", session = false) { _, body ->
            val port = decode(PortBody.serializer(), body)?.port ?: return@signed error(call, 400, "Invalid request")
            // Dial back to the caller's address on the given port.
            val host = call.request.origin.remoteHost
            val reason = runCatching { Socket().use { it.connect(InetSocketAddress(host, port), 2_000) } }
                .fold({ "ok" }, { "unreachable: ${it.message}" })
            respond(call, BurrowReachability.serializer(), BurrowReachability(reason == "ok", host, reason))
        }
        signed("/gate/accounts/resolve", session = false) { _, body ->
            val ids = decode(BurrowAccountResolveRequest.serializer(), body)?.ids ?: return@signed error(call, 400, "Invalid request")
            val found = ids.mapNotNull { accounts[it] }.map { BurrowAccountName(it.id, it.username, it.avatar) }
            respond(call, BurrowAccountResolveResult.serializer(), BurrowAccountResolveResult(found))
        }
        signed("/gate/addresses", session = false) { _, body ->
            decode(BurrowAddresses.serializer(), body) ?: return@signed error(call, 400, "Invalid request")
            call.respondText("", status = HttpStatusCode.NoContent)
        }
        signed("/gate/relay-fallback", session = false) { _, body ->
            decode(BurrowRelayFallback.serializer(), body) ?: return@signed error(call, 400, "Invalid request")
            call.respondText("", status = HttpStatusCode.NoContent)
        }

        post(AuthSession.HELLO_PATH) {
            val hello = decode(TunnelAuthRequest.serializer(), call.receive<String>()) ?: return@post error(call, 400, "Invalid request")
            val refused = if (hello.slug != slug) "Unknown burrow" else RequestSigner.validate(
                handoffSecret, "POST", AuthSession.HELLO_PATH, hello.timestamp, hello.nonce,
                RequestSigner.sha256Hex(ByteArray(0)), mapOf("X-Ratel-Burrow" to hello.slug), hello.signature, nonces,
            )
            if (refused != null) return@post error(call, 401, refused)
            respond(call, RelayHello.serializer(), RelayHello(relayDomain))
        }
        signed(AuthSession.CERTIFICATE_PATH, session = false) { _, body ->
            val csr = decode(RelayCertRequest.serializer(), body) ?: return@signed error(call, 400, "Invalid request")
            val issued = runCatching { relayCa.issue(csr.csrPem, "$slug.$relayDomain") }
            respond(
                call, RelayCertResponse.serializer(),
                issued.fold({ RelayCertResponse(it.first, it.second) }, { RelayCertResponse(error = it.message ?: "CSR refused") }),
                if (issued.isSuccess) 200 else 400,
            )
        }
    }

    /**
     * A signed POST: the signature must match the slug and handoff secret; with [session] the
     * X-Ratel-Burrow-Session token must belong to a signed-in, enabled member (else 401).
     */
    private fun io.ktor.server.routing.Route.signed(
        path: String,
        session: Boolean,
        handle: suspend RoutingContext.(Caller, String) -> Unit,
    ) = post(path) {
        val bytes = call.receive<ByteArray>()
        val headers = call.request.headers
        val signedHeaders = buildMap {
            put("X-Ratel-Burrow", headers["X-Ratel-Burrow"].orEmpty())
            headers["X-Ratel-Burrow-Session"]?.let { put("X-Ratel-Burrow-Session", it) }
            headers["X-Ratel-Burrow-Target"]?.let { put("X-Ratel-Burrow-Target", it) }
        }
        val refused = if (headers["X-Ratel-Burrow"] != slug) "Unknown burrow" else RequestSigner.validate(
            secret = handoffSecret,
            method = "POST",
            path = call.request.path(),
            timestamp = headers["X-Ratel-Deploy-Timestamp"]?.toLongOrNull() ?: 0L,
            nonce = headers["X-Ratel-Deploy-Nonce"].orEmpty(),
            bodyHash = RequestSigner.sha256Hex(bytes),
            headers = signedHeaders,
            signature = headers["X-Ratel-Deploy-Signature"].orEmpty(),
            store = nonces,
        )
        if (refused != null) return@post error(call, 401, refused)
        val caller = callerFor(headers["X-Ratel-Burrow-Session"])
        if (session && caller.role == null) return@post error(call, 401, "Not signed in")
        caller.session?.lastSeenAt = System.currentTimeMillis()
        handle(caller, bytes.toString(Charsets.UTF_8))
    }

    /** A roster change: [change] answers a refusal (400) or null, then the member list is sent. */
    private fun io.ktor.server.routing.Route.members(path: String, verb: Verb, change: (Caller, String) -> String?) =
        signed(path, session = true) { caller, body ->
            if (!allowed(caller, verb)) return@signed error(call, 403, "You don't have member.${verb.name.lowercase()} in this burrow.")
            val refusal = synchronized(lock) { change(caller, body) }
            if (refusal != null) return@signed error(call, 400, refusal)
            respond(call, BurrowMemberList.serializer(), BurrowMemberList(synchronized(lock) { members.map(::view) }))
        }

    /** A role change, answered like [members] with the role list. */
    private fun io.ktor.server.routing.Route.roles(path: String, verb: Verb, change: (String) -> String?) =
        signed(path, session = true) { caller, body ->
            if (!allowed(caller, verb)) return@signed error(call, 403, "You don't have member.${verb.name.lowercase()} in this burrow.")
            val refusal = synchronized(lock) { change(body) }
            if (refusal != null) return@signed error(call, 400, refusal)
            val list = synchronized(lock) {
                roles.values.map { r -> BurrowRoleView(r.id, r.name, r.capabilities, r.seeded, members.count { it.roleId == r.id }) }
            }
            respond(call, BurrowRoleList.serializer(), BurrowRoleList(list))
        }

    private fun allowed(caller: Caller, verb: Verb) = "member.${verb.name.lowercase()}" in caller.role!!.capabilities

    private fun callerFor(token: String?): Caller = synchronized(lock) {
        val session = token?.let { sessions[it] }
        val account = session?.let { accounts[it.accountId] }
        val member = account?.let { a -> members.firstOrNull { it.accountId == a.id && !it.disabled } }
        Caller(session, account, member, member?.let { roles[it.roleId] })
    }

    private fun view(m: Member): BurrowMemberView {
        val account = m.accountId?.let { accounts[it] }
        return BurrowMemberView(
            accountId = m.accountId, email = m.email, username = account?.username.orEmpty(), avatar = account?.avatar.orEmpty(),
            roleId = m.roleId, roleName = roles[m.roleId]?.name.orEmpty(), owner = m.accountId == owner.id,
            pending = m.accountId == null, since = m.since, disabled = m.disabled, disabledAt = m.disabledAt,
        )
    }

    /** The member's account for [email]; an invited member gets an account on first sign-in. */
    private fun signUp(email: String): Account? {
        val member = members.firstOrNull { it.email == email.trim().lowercase() } ?: return null
        member.accountId?.let { return accounts[it] }
        val account = Account(newId("acct"), member.email.substringBefore('@'), member.email, null)
        accounts[account.id] = account
        member.accountId = account.id
        return account
    }

    private fun openSession(account: Account, device: String?, ip: String?): Session =
        Session(newId("sess"), Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes)), account.id, device, ip, System.currentTimeMillis())
            .also { sessions[it.token] = it }

    private fun newId(prefix: String): String =
        prefix + "-" + ByteArray(9).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun <T> decode(serializer: KSerializer<T>, body: String): T? =
        runCatching { json.decodeFromString(serializer, body) }.getOrNull()

    private suspend fun <T> respond(call: ApplicationCall, serializer: KSerializer<T>, value: T, status: Int = 200) =
        call.respondText(json.encodeToString(serializer, value), ContentType.Application.Json, HttpStatusCode.fromValue(status))

    private suspend fun error(call: ApplicationCall, status: Int, message: String) =
        call.respondText(buildJsonObject { put("error", message) }.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))

    @kotlinx.serialization.Serializable
    private class BeginBody(val challenge: String)

    @kotlinx.serialization.Serializable
    private class IdBody(val id: String)

    @kotlinx.serialization.Serializable
    private class PortBody(val port: Int)

    @kotlinx.serialization.Serializable
    private class RedeemBody(val code: String, val verifier: String, val device: String? = null, val ip: String? = null)

    @kotlinx.serialization.Serializable
    private class SignInBody(val email: String)

    companion object {
        const val OWNER_EMAIL = "owner@example.test"
        const val OWNER_PASSWORD = "stand-in-password"
        private const val SESSION_MILLIS = 30L * 24 * 60 * 60 * 1000
        private val HEX64 = Regex("^[0-9a-f]{64}$")
        private val USERNAME = Regex("^[a-z0-9._-]{3,32}$")
    }
}

/**
 * Starts the stand-in on [port] (0 picks a free one) for the burrow [slug] with [handoffSecret].
 * The claim paths it answers are [HandoffTokens.BEGIN_PATH] and [HandoffTokens.REDEEM_PATH].
 */
fun startGateStub(
    port: Int,
    handoffSecret: String,
    slug: String = "den",
    relayDomain: String = "relay.localhost",
    host: String = "127.0.0.1",
): EmbeddedServer<*, *> {
    val stub = GateStub(slug, handoffSecret, relayDomain)
    return embeddedServer(Netty, port = port, host = host) { stub.module(this) }.start(wait = false)
}

/** Arguments: port, handoff secret, slug, relay domain. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8088
    val secret = args.getOrNull(1) ?: "stand-in-handoff-secret"
    val slug = args.getOrNull(2) ?: "den"
    val relayDomain = args.getOrNull(3) ?: "relay.localhost"
    println("Gate stand-in at http://0.0.0.0:$port for burrow '$slug' (owner ${GateStub.OWNER_EMAIL} / ${GateStub.OWNER_PASSWORD})")
    embeddedServer(Netty, port = port, host = "0.0.0.0") { GateStub(slug, secret, relayDomain).module(this) }.start(wait = true)
}
