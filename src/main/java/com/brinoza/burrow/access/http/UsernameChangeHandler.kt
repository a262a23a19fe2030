/*
 * Handles a request to change a username. It checks the session, the bearer token and the stored
 * identity, reads the new name from the body, and forwards the change to the gate client. A
 * successful rename is written to the audit log inside a database transaction before the new name
 * is returned. Each gate outcome maps to its own HTTP status.
 */
package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.auth.Outcome
import com.brinoza.burrow.access.auth.UsernameResult
import com.brinoza.burrow.access.auth.extractBearerToken
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.jetbrains.exposed.sql.transactions.transaction

class UsernameChangeHandler(private val services: AppServices) {

    suspend fun handle(context: RoutingContext) {
        val call = context.call
        // Each precondition failure responds and then returns through run, so no later step runs
        // without a member, a token and an identity.
        val member = services.principalResolver.authenticateRequest(call) ?: return run {
            call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthenticated"))
        }
        val keyToken = extractBearerToken(call) ?: return run {
            call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthenticated"))
        }
        // A missing stored identity is also answered as 401 rather than as a server error.
        val identity = services.accessStore.findIdentity() ?: return run {
            call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthenticated"))
        }
        // A missing or malformed body is answered as a bad request
        val body = runCatching { call.receive<UsernameChangeRequest>() }.getOrNull() ?: return run {
            call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
        }

        // Outcome.Refused becomes 403 with its message, while a Refused result inside Ok is a
        // refusal of the name itself and becomes 422 with a field error code; Denied from the gate
        // is answered like a failed local authentication.
        when (val result =
            services.burrowGateClient.changeUsername(identity.slug, identity.handoffSecret, keyToken, body.username)
        ) {
            is Outcome.Ok -> when (val value = result.value) {
                is UsernameResult.Renamed -> {
                    // The entry is recorded only after the gate reports Renamed and before the
                    // reply; it pairs the member's current name with the name the gate returned.
                    transaction {
                        services.auditLog.record(
                            member.toAuditActor(),
                            AuditEvent.ChangeUsername(member.username, value.username),
                            ip = ClientAddressResolver.resolveClientAddress(call)
                        )
                    }
                    call.respond(HttpStatusCode.OK, UsernameChangeResponse(value.username))
                }

                is UsernameResult.Refused ->
                    call.respond(
                        HttpStatusCode.UnprocessableEntity,
                        UsernameFieldError(value.error.code, value.error.message)
                    )
            }

            is Outcome.Denied -> call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthenticated"))
            is Outcome.Refused -> call.respond(HttpStatusCode.Forbidden, ApiError(result.message))
            is Outcome.Unavailable -> call.respond(HttpStatusCode.BadGateway, ApiError("Can't reach RatelKey"))
        }
    }
}
