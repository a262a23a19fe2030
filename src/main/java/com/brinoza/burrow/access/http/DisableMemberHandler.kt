package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.auth.Outcome
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.security.gate.BurrowMemberDisable
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import com.brinoza.burrow.platform.http.ClientAddressResolver
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Handles a member disable request — turn a teammate on or off.
 *
 * Gated to [BurrowSurface.MEMBER], [Verb.WRITE].
 */
class DisableMemberHandler(private val services: AppServices) {

    suspend fun handle(ctx: RoutingContext) {
        val call = ctx.call
        // When no principal comes back, the handler returns without writing a response of its own.
        val principal = services.principalResolver
            .requireCapability(call, BurrowSurface.MEMBER, Verb.WRITE) ?: return

        // Any body that fails to deserialize, whether malformed or missing fields, becomes a 400
        // here instead of escaping the handler.
        val req = runCatching { call.receive<DisableMemberRequest>() }.getOrNull()
        if (req == null) {
            call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
            return
        }

        // Passing the capability check is not enough; without the burrow identity and bearer token
        // the request is still answered 401.
        val (slug, secret, token) = MemberRoutes.callerInfo(services, call) ?: run {
            call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthenticated"))
            return
        }

        when (val outcome = services.burrowGateClient.disableMember(
            burrowId = slug,
            signingKey = secret,
            sessionToken = token,
            disable = BurrowMemberDisable(accountId = req.accountId, disabled = req.disabled),
        )) {
            is Outcome.Ok -> {
                // An audit-write failure must not fail the action.
                runCatching {
                    services.auditLog.record(
                        actor = principal.toAuditActor(),
                        event = AuditEvent.SetMemberAccess(
                            email = MemberRoutes.memberEmail(outcome.value, req.accountId),
                            disabled = req.disabled,
                        ),
                        ip = ClientAddressResolver.resolveClientAddress(call),
                    )
                }.onFailure { t ->
                    MemberRoutes.logger.warn("Could not record a member action in the audit trail", t)
                }
                call.respond(HttpStatusCode.OK, outcome.value)
            }
            is Outcome.Refused -> call.respond(HttpStatusCode.Forbidden, ApiError(outcome.message))
            Outcome.Denied -> call.respond(HttpStatusCode.Forbidden, ApiError("That wasn't allowed."))
            // An unreachable upstream maps to 502, not 5xx from this service.
            Outcome.Unavailable -> call.respond(HttpStatusCode.BadGateway, ApiError("Can't reach RatelKey"))
        }
    }
}
