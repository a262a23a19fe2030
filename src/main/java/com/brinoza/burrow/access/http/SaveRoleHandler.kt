/*
 * Handles a request to create or update a role. It checks that the caller may write to the member
 * surface, reads the body, and passes the save to the gate client with the caller's details. It
 * then maps the returned Outcome to an HTTP status. On success it writes an audit record before
 * returning the saved value; other outcomes become ApiError responses.
 */
package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.auth.Outcome
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.security.gate.BurrowRoleSave
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class SaveRoleHandler(
    private val services: AppServices
) {
    suspend fun runWith(ctx: RoutingContext) {
        val call = ctx.call
        // When this returns null the handler stops here and sends no response of its own.
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.MEMBER, Verb.WRITE) ?: return
        // Any failure to read or convert the body, such as malformed JSON, becomes a 400.
        val req = runCatching {
            call.receive<SaveRoleRequest>()
        }.getOrNull() ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Invalid request"))
            return
        }
        // callerInfo yields a triple whose three parts go to saveRole in order; null gives a 401
        // even after the capability check passed.
        val caller = MemberRoutes.callerInfo(services, call) ?: run {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ApiError("Unauthenticated"))
            return
        }
        val outcome = services.burrowGateClient.saveRole(
            caller.first,
            caller.second,
            caller.third,
            BurrowRoleSave(req.id, req.name, req.capabilities),
        )
        when (outcome) {
            is Outcome.Ok -> {
                // Audit failures are only logged; the save itself already succeeded.
                runCatching {
                    services.auditLog.record(
                        actor = principal.toAuditActor(),
                        event = AuditEvent.SaveRole(req.name.trim(), req.capabilities, req.id == null),
                        ip = ClientAddressResolver.resolveClientAddress(call),
                    )
                }.onFailure { MemberRoutes.logger.warn("Could not record a member action in the audit trail", it) }
                call.response.status(HttpStatusCode.OK)
                call.respond(outcome.value)
            }
            is Outcome.Refused -> {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiError(outcome.message))
            }
            // Both Refused and Denied give a 403, but only Refused passes on the gate's own
            // message.
            Outcome.Denied -> {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiError("That wasn't allowed."))
            }
            Outcome.Unavailable -> {
                call.response.status(HttpStatusCode.BadGateway)
                call.respond(ApiError("Can't reach RatelKey"))
            }
        }
    }
}
