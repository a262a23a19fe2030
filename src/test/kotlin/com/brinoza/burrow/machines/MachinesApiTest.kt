/*
 * Tests the machine features end to end over HTTP against one shared TLS-enabled TestBurrow:
 * invitations, machine tokens, enrolment, machine administration, the signed machine API and the
 * expiry sweep. A @BeforeAll step creates project "api" with a DB_URL secret in staging and in
 * prod. Machine tokens grant only api/staging, so prod serves as the secret a machine must be
 * refused. Machines are enrolled through register(), and then call the API through signed(), which
 * signs the text the server's RequestVerifier rebuilds from the request. All tests share one
 * burrow, so settings they change, such as machine approval and the IP allow-list, carry over.
 * Assertions therefore pick out rows by id or name rather than by position.
 */
package com.brinoza.burrow.machines

import com.brinoza.burrow.TestBurrow
import com.brinoza.burrow.audit
import com.brinoza.burrow.send
import com.brinoza.burrow.str
import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.exposed.sql.LongColumnType
import org.jetbrains.exposed.sql.UUIDColumnType
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Invitations, machine tokens, enrolment, machine admin, the signed machine API and the expiry sweep, over HTTP. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MachinesApiTest {
    // TLS on, so the burrow holds a (self-signed) certificate whose pin the codes carry.
    private val burrow = TestBurrow("machines", env = mapOf("BURROW_TLS" to "true"))

    /**
     * Runs once before any test. Staging's secret is posted with "create":true and prod's without
     * it, and both must return 201.
     */
    @BeforeAll
    fun project() = burrow.test { c ->
        assertEquals(HttpStatusCode.Created, c.send(HttpMethod.Post, "/v1/projects", """{"name":"api"}""").status)
        val secrets = "/v1/projects/api/environments"
        assertEquals(HttpStatusCode.Created, c.send(HttpMethod.Post, "$secrets/staging/secrets", """{"name":"DB_URL","value":"pg://staging","create":true}""").status)
        assertEquals(HttpStatusCode.Created, c.send(HttpMethod.Post, "$secrets/prod/secrets", """{"name":"DB_URL","value":"pg://prod"}""").status)
    }

    @AfterAll
    fun close() = burrow.close()

    /** A machine's Ed25519 key pair; signs exactly as RequestVerifier rebuilds the text. */
    private class MachineKey {
        private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // Slicing bytes 12 until 44 of the encoded public key keeps 32 bytes, the raw key form
        // that register() sends as publicKey.
        val publicKey: String = Base64.getEncoder().encodeToString(pair.public.encoded.copyOfRange(12, 44))

        fun sign(text: String): String = Base64.getEncoder().encodeToString(
            Signature.getInstance("Ed25519").run { initSign(pair.private); update(text.toByteArray()); sign() },
        )
    }

    private suspend fun HttpResponse.json(): JsonObject = Json.parseToJsonElement(bodyAsText()).jsonObject
    /**
     * Reads the array under [key] as a list of objects. getValue throws if the key is absent,
     * which fails the test.
     */
    private fun JsonObject.list(key: String) = getValue(key).jsonArray.map { it.jsonObject }

    /**
     * The default filter=all includes disabled and expired machines. Passing an empty query gets
     * the server's default listing, which the admin test shows leaves disabled machines out.
     */
    private suspend fun HttpClient.machines(query: String = "filter=all") = send(HttpMethod.Get, "/v1/machines?$query").json().list("machines")

    private suspend fun HttpClient.register(token: String, key: MachineKey, name: String, ip: String = "10.1.2.3") =
        register(token, key.publicKey, name, ip)

    /**
     * Takes the key as a raw string, so a test can send an unparseable key such as "not-a-key".
     */
    private suspend fun HttpClient.register(token: String, publicKey: String, name: String, ip: String) =
        send(HttpMethod.Post, "/v1/machines/bootstrap/register", """{"token":"$token","publicKey":"$publicKey","name":"$name"}""", ip)

    /**
     * Every call sends all three settings, so each call also resets the token TTL to 60 minutes
     * and sets the allow-list off unless allowlist is given.
     */
    private suspend fun HttpClient.security(approval: Boolean, allowlist: Boolean = false) = assertEquals(
        HttpStatusCode.NoContent,
        send(HttpMethod.Put, "/v1/security", """{"requireMachineApproval":$approval,"machineTokenTtlMinutes":60,"machineIpAllowlistEnabled":$allowlist}""").status,
    )

    private suspend fun HttpClient.invitation(name: String) =
        send(HttpMethod.Post, "/v1/machines/tokens", """{"name":"$name"}""", ADMIN_IP).json()

    /**
     * The grant covers api/staging only. The token lives 3600 s and each machine it enrols lives
     * 600 s, which is the 600_000 ms checked on expiresAt. [extra] is spliced in raw before the
     * closing brace, so it must begin with a comma.
     */
    private suspend fun HttpClient.machineToken(name: String, extra: String = "") = send(
        HttpMethod.Post, "/v1/machine-tokens",
        """{"name":"$name","grants":[{"project":"api","categories":["staging"]}],"tokenLifetimeSeconds":3600,"machineLifetimeSeconds":600$extra}""",
        ADMIN_IP,
    )

    /** Enrols [key] through a new machine token granting api/staging; returns the machine's id. */
    private suspend fun HttpClient.ephemeral(key: MachineKey, tokenName: String): String {
        // A fresh token per call, so each ephemeral machine gets its own token and a name distinct
        // from machines enrolled by other tests.
        val token = machineToken(tokenName).json().str("token")
        return register(token, key, "runner").json().str("machineId")
    }

    /** A signed GET of the machine API: `type\nvalues…\ntimestamp\nnonce\nclient`, signed by [signer]. */
    private suspend fun HttpClient.signed(
        path: String, machineId: String, key: MachineKey, type: String, values: List<String> = emptyList(),
        at: Long = System.currentTimeMillis(), nonce: String = UUID.randomUUID().toString(), signer: MachineKey = key,
        ip: String = "10.1.2.3",
    ): HttpResponse {
        // The client name is both the last line of the signed text and the Ratel-Client header, so
        // the two always agree.
        val client = "ratel-cli/1.0"
        // For readSecret on staging the text is
        // "secret.read\napi\nstaging\nDB_URL\n<at>\n<nonce>\nratel-cli/1.0". A random UUID nonce
        // per call keeps requests that are not meant as replays from colliding.
        val text = (listOf(type) + values + listOf("$at", nonce)).joinToString("\n") + "\n" + client
        // The headers carry [key]'s machine id, but the signature comes from [signer]. Passing a
        // different signer yields a request that names the right machine and carries the wrong
        // signature.
        return send(
            HttpMethod.Get, path, null, ip, "Ratel-Machine" to machineId, "Ratel-Timestamp" to "$at", "Ratel-Nonce" to nonce,
            "Ratel-Signature" to signer.sign(text), "Ratel-Client" to client,
        )
    }

    /**
     * The signed values repeat the path segments, because the server rebuilds the text from the
     * path.
     */
    private suspend fun HttpClient.readSecret(machineId: String, key: MachineKey, env: String) =
        signed("/v1/machine/secrets/api/$env/DB_URL", machineId, key, "secret.read", listOf("api", env, "DB_URL"))

    @Test
    fun `an invitation carries URL, token and pin, is listed, shown again and deleted, each audited`() = burrow.test { c ->
        val created = c.send(
            HttpMethod.Post, "/v1/machines/tokens", """{"name":"build box"}""",
            ADMIN_IP, "X-Forwarded-Proto" to "https", "X-Forwarded-Host" to "den.example.test:8443",
        )
        // The body is passed as the assertion message, so a failure shows the server's error.
        assertEquals(HttpStatusCode.OK, created.status, created.bodyAsText())
        val view = created.json()
        val id = view.str("id")
        // The code is URL-safe Base64 of a JSON object. "u" holds the advertised URL, built from
        // the X-Forwarded-Proto and X-Forwarded-Host headers, "t" the token, and "p" the TLS
        // certificate fingerprint.
        val code = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(view.str("code")))).jsonObject
        assertEquals("https://den.example.test:8443", code.str("u"))
        assertEquals(view.str("token"), code.str("t"))
        assertEquals(burrow.services.tlsCertificate!!.fingerprint(), code.str("p"))

        val pending = c.send(HttpMethod.Get, "/v1/machines/tokens").json().list("tokens").single { it.str("id") == id }
        // An unspent invitation is listed as copyable, so its code can be fetched again below.
        assertEquals("build box" to "true", pending.str("name") to pending.str("copyable"))
        val again = c.send(HttpMethod.Get, "/v1/machines/tokens/$id/code", null, ADMIN_IP)
        assertEquals(view.str("token"), again.json().str("token"))

        assertEquals(HttpStatusCode.NoContent, c.send(HttpMethod.Delete, "/v1/machines/tokens/$id", null, ADMIN_IP).status)
        // A second delete of the same id finds nothing and returns 404.
        assertEquals(HttpStatusCode.NotFound, c.send(HttpMethod.Delete, "/v1/machines/tokens/$id").status)
        // After deletion the code can no longer be revealed.
        assertEquals(HttpStatusCode.NotFound, c.send(HttpMethod.Get, "/v1/machines/tokens/$id/code").status)
        // An id that is not a UUID is rejected as 400 before any lookup.
        assertEquals(HttpStatusCode.BadRequest, c.send(HttpMethod.Get, "/v1/machines/tokens/nope/code").status)
        assertTrue(c.send(HttpMethod.Get, "/v1/machines/tokens").json().list("tokens").none { it.str("id") == id })
        // The deleted invitation's token no longer enrols a machine.
        assertEquals(HttpStatusCode.Unauthorized, c.register(view.str("token"), MachineKey(), "box").status)

        // Only the create, reveal and first delete calls carried ADMIN_IP. The check expects
        // exactly one row per action, attributed to the owner at that address.
        for (action in listOf("machine.token.create", "machine.token.reveal", "machine.token.revoke")) {
            val row = c.audit(action).single { it.str("targetName") == "build box" }
            assertEquals(listOf("owner", ADMIN_IP), listOf(row.str("actorName"), row.str("sourceIp")), action)
        }
    }

    @Test
    fun `an invitation enrols once, unapproved while approval is required until approved, then a reused key is 409`() = burrow.test { c ->
        c.security(approval = true)
        val key = MachineKey()
        val token = c.invitation("lab").str("token")
        val registered = c.register(token, key, "host-a")
        assertEquals(HttpStatusCode.OK, registered.status, registered.bodyAsText())
        val machineId = registered.json().str("machineId")
        // The enrolled machine takes the invitation's name "lab", not the host name "host-a" sent
        // at registration.
        assertEquals("lab" to "den", registered.json().str("name") to registered.json().str("slug"))
        val listed = c.machines().single { it.str("id") == machineId }
        // An invitation enrols a "standard" machine, unapproved because approval is required.
        assertEquals(listOf("standard", "false"), listOf(listed.str("kind"), listed.str("approved")))
        val bootstrapped = c.audit("machine.bootstrap").single { it.str("targetName") == "lab" }
        // The bootstrap audit row records the registering machine's address, not the admin's.
        assertEquals("10.1.2.3", bootstrapped.str("sourceIp"))

        val refused = c.signed("/v1/machine/projects", machineId, key, "projects.list")
        // A valid signature from an unapproved machine is still refused, with "Machine not
        // permitted".
        assertEquals(HttpStatusCode.Unauthorized, refused.status)
        assertEquals("Machine not permitted", refused.json().str("error"))
        assertEquals(HttpStatusCode.NoContent, c.send(HttpMethod.Post, "/v1/machines/$machineId/approve", null, ADMIN_IP).status)
        assertEquals(HttpStatusCode.OK, c.signed("/v1/machine/projects", machineId, key, "projects.list").status)
        assertEquals("owner", c.audit("machine.approve").single { it.str("targetName") == "lab" }.str("actorName"))
        // Approving an unknown but well-formed id returns 404.
        assertEquals(HttpStatusCode.NotFound, c.send(HttpMethod.Post, "/v1/machines/${UUID.randomUUID()}/approve").status)

        // The invitation is spent; a second invitation can't enrol a key already held.
        assertEquals(HttpStatusCode.Unauthorized, c.register(token, MachineKey(), "host-b").status)
        // A fresh invitation with an already enrolled public key returns 409.
        assertEquals(HttpStatusCode.Conflict, c.register(c.invitation("lab 2").str("token"), key, "host-a").status)
        // A malformed public key returns 400.
        assertEquals(HttpStatusCode.BadRequest, c.register(c.invitation("lab 3").str("token"), "not-a-key", "x", "10.1.2.3").status)

        c.security(approval = false)
        val open = c.register(c.invitation("lab 4").str("token"), MachineKey(), "host-c").json().str("machineId")
        // With approval no longer required, a new machine is approved on enrolment.
        assertEquals("true", c.machines().single { it.str("id") == open }.str("approved"))
    }

    @Test
    fun `machine tokens are created with project grants, listed, shown again and revoked`() = burrow.test { c ->
        val created = c.machineToken("deploy", ""","sourceCidr":"10.0.0.0/8"""")
        assertEquals(HttpStatusCode.OK, created.status, created.bodyAsText())
        val view = created.json()
        val id = view.str("id")
        val code = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(view.str("code")))).jsonObject
        assertEquals(view.str("token"), code.str("t"))

        val listed = c.send(HttpMethod.Get, "/v1/machine-tokens").json().list("tokens").single { it.str("id") == id }
        // A new token is active, echoes its CIDR and has enrolled 0 machines.
        assertEquals(listOf("active", "10.0.0.0/8", "0"), listOf(listed.str("status"), listed.str("sourceCidr"), listed.str("machines")))
        val grant = listed.list("grants").single()
        assertEquals("api" to listOf("staging"), grant.str("project") to grant.getValue("categories").jsonArray.map { it.jsonPrimitive.content })
        assertEquals(view.str("token"), c.send(HttpMethod.Get, "/v1/machine-tokens/$id/code", null, ADMIN_IP).json().str("token"))

        assertEquals(HttpStatusCode.NoContent, c.send(HttpMethod.Post, "/v1/machine-tokens/$id/revoke", null, ADMIN_IP).status)
        // The default listing leaves revoked tokens out, and includeRevoked=true brings them back
        // with status "revoked".
        assertTrue(c.send(HttpMethod.Get, "/v1/machine-tokens").json().list("tokens").none { it.str("id") == id })
        assertEquals("revoked", c.send(HttpMethod.Get, "/v1/machine-tokens?includeRevoked=true").json().list("tokens").single { it.str("id") == id }.str("status"))
        // A revoked token's code cannot be revealed again (404).
        assertEquals(HttpStatusCode.NotFound, c.send(HttpMethod.Get, "/v1/machine-tokens/$id/code").status)
        assertEquals(HttpStatusCode.NotFound, c.send(HttpMethod.Post, "/v1/machine-tokens/${UUID.randomUUID()}/revoke").status)
        // A revoked token no longer enrols.
        assertEquals(HttpStatusCode.Unauthorized, c.register(view.str("token"), MachineKey(), "runner").status)
        for (action in listOf("machine.mtoken.create", "machine.mtoken.reveal", "machine.mtoken.revoke")) {
            val row = c.audit(action).single { it.str("targetName") == "deploy" }
            assertEquals(listOf("owner", ADMIN_IP), listOf(row.str("actorName"), row.str("sourceIp")), action)
        }

        // What the request names must exist and be valid; a token grants at least one project.
        val bad = listOf(
            """{"name":"x","grants":[{"project":"nope","categories":["staging"]}],"tokenLifetimeSeconds":3600,"machineLifetimeSeconds":600}""",
            """{"name":"x","grants":[{"project":"api","categories":["prod"]}],"tokenLifetimeSeconds":3600,"machineLifetimeSeconds":600}""",
            """{"name":"x","tokenLifetimeSeconds":3600,"machineLifetimeSeconds":600}""",
            """{"name":"x","grants":[{"project":"api","categories":["staging"]}],"tokenLifetimeSeconds":60,"machineLifetimeSeconds":600}""",
            """{"name":"x","grants":[{"project":"api","categories":["staging"]}],"tokenLifetimeSeconds":3600,"machineLifetimeSeconds":600,"hostnamePattern":"("}""",
        )
        for (body in bad) assertEquals(HttpStatusCode.BadRequest, c.send(HttpMethod.Post, "/v1/machine-tokens", body).status, body)
    }

    @Test
    fun `a machine token enrols an ephemeral machine inside its CIDR and hostname pattern, named, timed and granted as the token says`() = burrow.test { c ->
        val token = c.machineToken("ci", ""","sourceCidr":"10.0.0.0/8","hostnamePattern":"^runner-","namePattern":"ci-{uuid4}"""").json().str("token")
        val key = MachineKey()
        val before = System.currentTimeMillis()
        val registered = c.register(token, key, "runner-7")
        assertEquals(HttpStatusCode.OK, registered.status, registered.bodyAsText())
        val view = registered.json()
        assertTrue(view.str("name").matches(Regex("ci-[a-z0-9]{4}")), view.str("name"))
        // machineLifetimeSeconds 600 is 600_000 ms, so expiresAt must lie between the time before
        // registering plus 600_000 and the time after it plus 600_000.
        assertTrue(view.str("expiresAt").toLong() in before + 600_000..System.currentTimeMillis() + 600_000)
        val machineId = view.str("machineId")
        val listed = c.machines().single { it.str("id") == machineId }
        // A machine enrolled by a machine token is "ephemeral" and comes approved.
        assertEquals(listOf("ephemeral", "true"), listOf(listed.str("kind"), listed.str("approved")))
        // The projects a machine sees are the token's grants, here only api with staging.
        val projects = c.signed("/v1/machine/projects", machineId, key, "projects.list").json().list("projects").single()
        assertEquals("api" to listOf("staging"), projects.str("project") to projects.getValue("categories").jsonArray.map { it.jsonPrimitive.content })
        assertEquals("10.1.2.3", c.audit("machine.enroll").single { it.str("targetName") == view.str("name") }.str("sourceIp"))

        // A key already enrolled through this token gets 409.
        assertEquals(HttpStatusCode.Conflict, c.register(token, key, "runner-8").status)
        // An unknown token returns 401.
        assertEquals(HttpStatusCode.Unauthorized, c.register("not-a-token", MachineKey(), "runner-8").status)
        val outside = c.register(token, MachineKey(), "runner-8", ip = "192.168.1.1")
        assertEquals(HttpStatusCode.Forbidden, outside.status)
        assertTrue(outside.json().str("error").contains("192.168.1.1"))
        assertEquals(HttpStatusCode.Forbidden, c.register(token, MachineKey(), "laptop").status)
        // Each of the two refusals above leaves one DENIED audit row under the token's name, with
        // its own source address.
        val denied = c.audit("machine.enroll.denied").filter { it.str("targetName") == "ci" }
        assertEquals(listOf("DENIED", "DENIED"), denied.map { it.str("outcome") })
        assertEquals(setOf("192.168.1.1", "10.1.2.3"), denied.map { it.str("sourceIp") }.toSet())
    }

    @Test
    fun `the signed machine API reads a granted secret and refuses what it must`() = burrow.test { c ->
        val key = MachineKey()
        val machineId = c.ephemeral(key, "reader")
        val read = c.readSecret(machineId, key, "staging")
        assertEquals(HttpStatusCode.OK, read.status, read.bodyAsText())
        assertEquals("pg://staging", read.json().str("value"))
        // The listing names only the staging secret, the one the machine's grant covers.
        assertEquals(listOf("api/staging/DB_URL"), c.signed("/v1/machine/secrets", machineId, key, "secrets.list").json().getValue("secrets").jsonArray.map { it.jsonPrimitive.content })
        val listed = c.machines().single { it.str("id") == machineId }
        val machineName = listed.str("name")
        // A signed call updates the machine's lastSeenAt.
        assertTrue(listed.str("lastSeenAt").toLong() > 0)
        // The read is audited under the machine's name as actor.
        assertTrue(c.audit("secret.read").any { it.str("actorName") == machineName && it.str("targetName") == "api/staging/DB_URL" })
        // prod is not in the grant, so a correctly signed read of it is 403.
        assertEquals(HttpStatusCode.Forbidden, c.readSecret(machineId, key, "prod").status)

        val now = System.currentTimeMillis()
        // Each pair is a refusal prefix and a request built to provoke it. The first is signed by
        // another key, and the second signs OTHER while the path names DB_URL. The third is
        // timestamped 61 s in the past, which the server counts as expired. The fourth names a
        // random machine id.
        val refusals = listOf(
            "Invalid signature" to c.signed("/v1/machine/projects", machineId, key, "projects.list", signer = MachineKey()),
            "Invalid signature" to c.signed("/v1/machine/secrets/api/staging/DB_URL", machineId, key, "secret.read", listOf("api", "staging", "OTHER")),
            "Request expired" to c.signed("/v1/machine/projects", machineId, key, "projects.list", at = now - 61_000),
            "Unknown machine" to c.signed("/v1/machine/projects", UUID.randomUUID().toString(), key, "projects.list"),
        )
        for ((expected, response) in refusals) {
            assertEquals(HttpStatusCode.Unauthorized, response.status)
            assertTrue(response.json().str("error").startsWith(expected), response.bodyAsText())
        }
        // Two requests with the same timestamp and nonce run one after the other. The machine id
        // in the nonce keeps it distinct from nonces used by other tests.
        val replayed = listOf(1, 2).map { c.signed("/v1/machine/projects", machineId, key, "projects.list", at = now, nonce = "n-$machineId") }
        // The first is accepted and records the nonce; the second is refused as a replay.
        assertEquals(listOf(HttpStatusCode.OK, HttpStatusCode.Unauthorized), replayed.map { it.status })
        assertEquals("Replay detected (nonce already used)", replayed[1].json().str("error"))

        assertEquals(HttpStatusCode.NoContent, c.send(HttpMethod.Post, "/v1/machines/$machineId/disable").status)
        // A disabled machine gets "Machine not permitted" for a read that otherwise succeeds.
        assertEquals("Machine not permitted", c.readSecret(machineId, key, "staging").json().str("error"))
        assertEquals(HttpStatusCode.NoContent, c.send(HttpMethod.Post, "/v1/machines/$machineId/enable").status)
        assertEquals(HttpStatusCode.OK, c.readSecret(machineId, key, "staging").status)

        // The allow-list, when enforced, admits only the addresses on it.
        assertEquals(HttpStatusCode.OK, c.send(HttpMethod.Post, "/v1/security/allowed-ips", """{"cidr":"10.0.0.0/8"}""").status)
        c.security(approval = false, allowlist = true)
        // The finally block switches the allow-list back off even if an assertion fails, since
        // other tests on this burrow call from addresses that it would otherwise shut out.
        try {
            assertEquals(HttpStatusCode.OK, c.readSecret(machineId, key, "staging").status)
            val outside = c.signed("/v1/machine/projects", machineId, key, "projects.list", ip = "192.168.1.1")
            assertEquals(HttpStatusCode.Unauthorized, outside.status)
            // The refusal is audited as machine.ip.denied under the machine's name, with the
            // refused address and outcome DENIED.
            val ipDenied = c.audit("machine.ip.denied").single { it.str("actorName") == machineName }
            assertEquals("192.168.1.1" to "DENIED", ipDenied.str("sourceIp") to ipDenied.str("outcome"))
        } finally {
            c.security(approval = false, allowlist = false)
        }
    }

    @Test
    fun `machines are listed by filter and search, disabled, enabled, renamed and deleted, each audited`() = burrow.test { c ->
        val machineId = c.ephemeral(MachineKey(), "admin")
        val name = c.machines().single { it.str("id") == machineId }.str("name")
        // Searching with the name in upper case still finds exactly this machine, so the search
        // ignores case.
        assertEquals(listOf(machineId), c.machines("q=${name.uppercase()}").map { it.str("id") })
        assertTrue(c.machines("q=no-such-machine").isEmpty())

        assertEquals(HttpStatusCode.NoContent, c.send(HttpMethod.Post, "/v1/machines/$machineId/disable", null, ADMIN_IP).status)
        // The default listing (empty query) leaves disabled machines out, and filter=disabled
        // shows them with enabled "false".
        assertTrue(c.machines("").none { it.str("id") == machineId })
        assertEquals("false", c.machines("filter=disabled").single { it.str("id") == machineId }.str("enabled"))
        assertEquals(HttpStatusCode.NoContent, c.send(HttpMethod.Post, "/v1/machines/$machineId/enable", null, ADMIN_IP).status)
        assertTrue(c.machines("").any { it.str("id") == machineId })

        suspend fun rename(body: String) = c.send(HttpMethod.Post, "/v1/machines/$machineId/rename", body, ADMIN_IP)
        // The surrounding spaces are trimmed before saving, as the next line shows.
        assertEquals(HttpStatusCode.NoContent, rename("""{"name":"  build-7  "}""").status)
        assertEquals("build-7", c.machines().single { it.str("id") == machineId }.str("name"))
        // A blank name returns 400, as does an 81-character one.
        assertEquals(HttpStatusCode.BadRequest, rename("""{"name":"   "}""").status)
        assertEquals(HttpStatusCode.BadRequest, rename("""{"name":"${"x".repeat(81)}"}""").status)
        assertEquals(HttpStatusCode.NotFound, c.send(HttpMethod.Post, "/v1/machines/${UUID.randomUUID()}/rename", """{"name":"a"}""").status)

        // Deleting a machine is audited as machine.revoke, and afterwards the machine is absent
        // even from the filter=all listing.
        assertEquals(HttpStatusCode.NoContent, c.send(HttpMethod.Delete, "/v1/machines/$machineId", null, ADMIN_IP).status)
        assertTrue(c.machines().none { it.str("id") == machineId })
        assertEquals(HttpStatusCode.NotFound, c.send(HttpMethod.Delete, "/v1/machines/$machineId").status)
        // A non-UUID id returns 400, while an unknown UUID returns 404.
        assertEquals(HttpStatusCode.BadRequest, c.send(HttpMethod.Post, "/v1/machines/nope/disable").status)

        // Disable and enable are audited under the original name, while rename and revoke are
        // audited under the new name "build-7".
        for ((action, target) in listOf("machine.disable" to name, "machine.enable" to name, "machine.rename" to "build-7", "machine.revoke" to "build-7")) {
            val row = c.audit(action).single { it.str("targetName") == target }
            assertEquals(listOf("owner", ADMIN_IP), listOf(row.str("actorName"), row.str("sourceIp")), action)
        }
    }

    @Test
    fun `the expiry sweep retires an expired ephemeral machine and token, then purges the machine after retention`() = burrow.test { c ->
        val key = MachineKey()
        val tokenView = c.machineToken("short").json()
        val machineId = c.register(tokenView.str("token"), key, "runner").json().str("machineId")
        val name = c.machines().single { it.str("id") == machineId }.str("name")
        // Writes expires_at directly with raw SQL, setting it to [by] milliseconds before now for
        // the row with [id], so the sweep sees it as expired without waiting.
        fun backdate(table: String, id: String, by: Long) = transaction {
            exec("UPDATE $table SET expires_at = ? WHERE id = ?", listOf(LongColumnType() to System.currentTimeMillis() - by, UUIDColumnType() to UUID.fromString(id)))
        }
        backdate("machines", machineId, 1_000)
        backdate("machine_tokens", tokenView.str("id"), 1_000)
        // One second past expiry, the sweep marks both the machine and its token expired.
        burrow.services.machineExpiry.sweep()

        assertEquals("true", c.machines("filter=expired").single { it.str("id") == machineId }.str("expired"))
        // An expired machine's signed read is refused with "Machine has expired".
        assertEquals("Machine has expired", c.readSecret(machineId, key, "staging").json().str("error"))
        // Expiry is audited with actor type SYSTEM.
        assertEquals("SYSTEM", c.audit("machine.expired").single { it.str("targetName") == name }.str("actorType"))
        assertEquals(1, c.audit("machine.mtoken.expired").count { it.str("targetName") == "short" })
        assertEquals("expired", c.send(HttpMethod.Get, "/v1/machine-tokens").json().list("tokens").single { it.str("id") == tokenView.str("id") }.str("status"))
        // An expired token no longer enrols.
        assertEquals(HttpStatusCode.Unauthorized, c.register(tokenView.str("token"), MachineKey(), "runner").status)
        // A second pass audits nothing twice.
        burrow.services.machineExpiry.sweep()
        assertEquals(1, c.audit("machine.expired").count { it.str("targetName") == name })

        // Backdating expiry by 31 days puts it past the sweep's retention, so the next sweep
        // deletes the machine row itself.
        backdate("machines", machineId, 31L * 24 * 60 * 60 * 1000)
        burrow.services.machineExpiry.sweep()
        assertTrue(c.machines().none { it.str("id") == machineId })
        // The unfiltered count holds only if no other test in this class purges a machine.
        assertEquals(1, c.audit("machine.purged").size)
        assertNull(burrow.services.machineRepository.findById(UUID.fromString(machineId)))
    }

    @Test
    fun `token write alone can't hand out project access, which takes secret write as well`() {
        // Creates a role with only token.read and token.write and invites TOKENS with it.
        burrow.test { c ->
            val saved = c.send(HttpMethod.Post, "/v1/roles/save", """{"name":"Tokens","capabilities":["token.read","token.write"]}""")
            assertEquals(HttpStatusCode.OK, saved.status, saved.bodyAsText())
            val roles = c.send(HttpMethod.Get, "/v1/roles").bodyAsText()
            // Takes the role id from the raw JSON, relying on "id" being written just before
            // "name" in each role object.
            val roleId = Regex("\"id\":\"([^\"]+)\",\"name\":\"Tokens\"").find(roles)!!.groupValues[1]
            assertEquals(HttpStatusCode.OK, c.send(HttpMethod.Post, "/v1/members/invite", """{"email":"$TOKENS","roleId":"$roleId"}""").status)
        }
        // Acts as the invited member, who holds the token capabilities but not secret.write.
        burrow.test(TOKENS) { c ->
            val refused = c.machineToken("x")
            assertEquals(HttpStatusCode.Forbidden, refused.status)
            // Creating a machine token that grants project access is forbidden, and the error
            // names the missing capability.
            assertTrue(refused.json().str("error").contains("secret.write"))
        }
    }

    private companion object {
        /**
         * Sent as the source address on admin calls, so the audit checks can tell them apart from
         * calls without it.
         */
        const val ADMIN_IP = "203.0.113.9"
        const val TOKENS = "tokens@example.test"
    }
}
