package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.auth.Outcome
import com.brinoza.burrow.access.auth.extractBearerToken
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditOutcome
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.security.gate.BurrowPasswordChange
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Changes the member's password. It needs an authenticated member, a Bearer token and the server's
 * Burrow credentials, then forwards the change to the identity provider. A rejected attempt comes
 * back as [Outcome.Ok] with a non-null [Outcome.Ok.value]; it is audited as denied and answered
 * with 422. A successful change is audited with the sign-out choice and answered with 204.
 */
class PasswordChangeHandler(
    private val services: AppServices,
) {
    suspend fun run(context: RoutingContext) {
        val call = context.call

        // The authentication, token and credential checks all answer with the same 401 body, so a
        // client can't tell which check failed.
        val user = services.principalResolver.authenticateRequest(call)
        if (user == null) {
            call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthenticated"))
            return
        }

        // An authenticated member still needs the raw Bearer token, because the change is made
        // with it.
        val accessToken = extractBearerToken(call)
        if (accessToken == null) {
            call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthenticated"))
            return
        }

        val credentials = services.accessStore.findIdentity()
        if (credentials == null) {
            call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthenticated"))
            return
        }

        // A body that can't be read is a client error.
        val body =
            runCatching { call.receive<PasswordChangeRequest>() }
                .getOrNull()
        if (body == null) {
            call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
            return
        }

        // The passwords go only to the provider; neither audit record carries them.
        val change =
            BurrowPasswordChange(
                currentPassword = body.currentPassword,
                newPassword = body.newPassword,
                signOutOtherDevices = body.signOutOtherDevices,
            )

        // The slug and handoff secret come from the server's Burrow credentials, never from the
        // request; only the token and the body are the caller's.
        val outcome =
            services.burrowGateClient.changePassword(
                burrowId = credentials.slug,
                signingKey = credentials.handoffSecret,
                sessionToken = accessToken,
                change = change,
            )

        when (outcome) {
            is Outcome.Ok -> {
                val error = outcome.value
                if (error != null) {
                    // The identity provider rejected the attempt: audit it as denied, never the
                    // passwords themselves, and report which field was at fault.
                    transaction {
                        // The denied record always logs signOutOtherDevices as false, whatever the
                        // request asked for.
                        services.auditLog.record(
                            actor = user.toAuditActor(),
                            event = AuditEvent.ChangePassword(signedOutOthers = false),
                            outcome = AuditOutcome.DENIED,
                            ip = ClientAddressResolver.resolveClientAddress(call),
                        )
                    }
                    // The audit write runs before the reply, so if it throws, the client gets an
                    // error instead of this 422.
                    call.respond(
                        HttpStatusCode.UnprocessableEntity,
                        PasswordFieldError(
                            code = error.code,
                            field = error.field,
                            message = error.message,
                        ),
                    )
                    return
                }
                // Unlike the denied record, this one passes no outcome, so the record's default
                // applies.
                transaction {
                    services.auditLog.record(
                        actor = user.toAuditActor(),
                        event = AuditEvent.ChangePassword(signedOutOthers = body.signOutOtherDevices),
                        ip = ClientAddressResolver.resolveClientAddress(call),
                    )
                }
                call.respond(HttpStatusCode.NoContent)
            }
            // A provider denial gets the same 401 as a failed local check.
            Outcome.Denied -> {
                call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthenticated"))
            }
            is Outcome.Refused -> {
                call.respond(HttpStatusCode.Forbidden, ApiError(outcome.message))
            }
            // The identity provider didn't respond.
            Outcome.Unavailable -> {
                call.respond(HttpStatusCode.BadGateway, ApiError("Can't reach RatelKey"))
            }
        }
    }
}
