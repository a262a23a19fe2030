package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.handoff.ClaimOutcome
import com.brinoza.burrow.access.identity.BurrowIdentity
import com.brinoza.burrow.audit.events.ActorKind
import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.challenge.Sha256Hasher
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.net.URLEncoder
import org.jetbrains.exposed.sql.transactions.transaction

object ClaimRoutes {
    fun mount(route: Route, services: AppServices) = route.mount(services)
}

/** Mounts the claim routes under `/claim`. */
fun Route.mount(app: AppServices) {
    route("/claim") {
        /** Reports whether this Burrow is already claimed. */
        get("/status") {
            call.respond(HttpStatusCode.OK, ClaimStatus(claimed = app.accessStore.findIdentity() != null))
        }

        /** Starts a claim: registers the verifier's challenge and returns the sign-in URL. */
        post("/begin") {
            if (app.accessStore.findIdentity() != null) {
                return@post call.respond(HttpStatusCode.Conflict, ApiError("This Burrow is already claimed."))
            }
            // A missing or malformed body becomes a 400 instead of an exception.
            val body = runCatching { call.receive<ClaimBeginRequest>() }.getOrNull()
                ?: return@post call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
            val verifier = body.verifier.trim()
            // Reject anything that is not base64url-shaped before it is hashed or forwarded.
            if (!verifierPattern.matches(verifier)) {
                return@post call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
            }
            // Only this hash is registered and put in the sign-in URL; the verifier itself is sent
            // only to collect.
            val challenge = Sha256Hasher.sha256(verifier)
            // A false result from begin is answered with 502, because the outside sign-in service
            // could not be reached.
            if (!app.handoffTokens.begin(challenge)) {
                return@post call.respond(
                    HttpStatusCode.BadGateway,
                    ApiError("Can't reach RatelKey to set this Burrow up. Try again."),
                )
            }
            // The challenge is URL-encoded so it stays a single query value whatever characters
            // the hash string holds.
            call.respond(HttpStatusCode.OK, ClaimBeginResponse(next = "${app.gateUrl}/claim?challenge=" +
                URLEncoder.encode(challenge, Charsets.UTF_8)))
        }

        /** Collects the claim outcome and claims the Burrow on success. */
        post("/collect") {
            // An already claimed Burrow cannot be claimed again.
            if (app.accessStore.findIdentity() != null) {
                return@post call.respond(HttpStatusCode.Conflict, ApiError("This Burrow is already claimed."))
            }
            val body = runCatching { call.receive<ClaimCollectRequest>() }.getOrNull()
                ?: return@post call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
            val userAgent = call.request.headers[HttpHeaders.UserAgent]
            // The verifier is trimmed exactly as in begin, so it matches the challenge registered
            // there.
            when (val outcome = app.handoffTokens
                .collect(body.verifier.trim(), userAgent, ClientAddressResolver.resolveClientAddress(call))) {
                is ClaimOutcome.Collected -> {
                    val identity = outcome.identity
                    // This is the binding check: the earlier findIdentity() test can be passed
                    // by two concurrent collects, and claim() returns false for the one that did
                    // not store its identity.
                    val claimed = app.accessStore.claim(
                        BurrowIdentity(
                            slug = identity.slug,
                            handoffSecret = identity.handoffSecret,
                            ownerAccountId = identity.accountId,
                            claimedAt = System.currentTimeMillis(),
                        ),
                    )
                    // A concurrent collect already claimed first - refuse to re-bind.
                    if (!claimed) {
                        return@post call.respond(HttpStatusCode.Conflict, ApiError("This Burrow is already claimed."))
                    }
                    // The audit entry is written only after the claim is stored, so a collect that
                    // loses the race records no ClaimBurrow event. It runs inside an Exposed
                    // transaction.
                    transaction {
                        app.auditLog.record(
                            actor = AuditActor(ActorKind.USER, identity.accountId, identity.username),
                            event = AuditEvent.ClaimBurrow(identity.slug),
                            ip = ClientAddressResolver.resolveClientAddress(call),
                        )
                    }
                    call.respond(HttpStatusCode.OK, ClaimedSessionResponse(token = identity.sessionToken))
                }
                // 202 means the handoff has not finished yet; the caller can collect again with
                // the same verifier.
                ClaimOutcome.Pending -> call.respond(HttpStatusCode.Accepted, ClaimPending())
                ClaimOutcome.Failed -> call.respond(
                    HttpStatusCode.BadRequest,
                    ApiError("That setup is no longer valid. Start again."),
                )
            }
        }
    }
}

/** Accepted verifier shape: 43 to 128 base64url characters. */
private val verifierPattern = Regex("^[A-Za-z0-9_-]{43,128}$")
