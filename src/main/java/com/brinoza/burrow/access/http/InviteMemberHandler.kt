/*
 * Builds a Ktor route handler that checks the caller's member-write capability, parses the invite
 * body, resolves the caller's credentials and then asks the gate client to send the invite. Each
 * gate outcome becomes an HTTP status: success returns the gate's value after a best-effort audit
 * record, refusals and denials become 403, and an unreachable gate becomes 502.
 */
package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.auth.Outcome
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.security.gate.BurrowInvite
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.Locale

/**
 * Invites someone by email with a role. Needs write access to members; answers with the updated
 * member list.
 */
internal fun inviteMemberHandler(
    appServices: AppServices,
): suspend RoutingContext.() -> Unit = handler@{
    // A null principal ends the handler here, so no body is read and no invite is attempted.
    val principal = appServices.principalResolver.requireCapability(
        call, BurrowSurface.MEMBER, Verb.WRITE
    ) ?: return@handler
    // Any exception while reading or deserializing the body becomes null, so malformed JSON or
    // missing fields get a 400 instead of propagating.
    val params = runCatching { call.receive<InviteMemberRequest>() }.getOrNull()
    if (params == null) {
        call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
        return@handler
    }
    // callerInfo supplies the slug, secret and token for the gate call; if it returns null the
    // caller gets a 401 even though the capability check passed.
    val (slug, secret, token) = MemberRoutes.callerInfo(appServices, call) ?: run {
        call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthenticated"))
        return@handler
    }
    when (val outcome = appServices.burrowGateClient.inviteMember(slug, secret, token, BurrowInvite(params.email, params.roleId))) {
        is Outcome.Ok -> {
            // A failed audit write is logged but does not fail the invitation.
            runCatching {
                appServices.auditLog.record(
                    principal.toAuditActor(),
                    AuditEvent.InviteMember(
                        email = params.email.trim().lowercase(Locale.ROOT),
                        roleName = MemberRoutes.memberRoleName(outcome.value, params.roleId),
                    ),
                    ip = ClientAddressResolver.resolveClientAddress(call),
                )
            }.onFailure { MemberRoutes.logger.warn("Could not record a member action in the audit trail", it) }
            call.respond(HttpStatusCode.OK, outcome.value)
        }
        is Outcome.Refused -> call.respond(HttpStatusCode.Forbidden, ApiError(outcome.message))
        // Denied carries no message, so a fixed text is returned, whereas Refused passes the
        // gate's own message through.
        Outcome.Denied -> call.respond(HttpStatusCode.Forbidden, ApiError("That wasn't allowed."))
        Outcome.Unavailable -> call.respond(HttpStatusCode.BadGateway, ApiError("Can't reach RatelKey"))
    }
}
