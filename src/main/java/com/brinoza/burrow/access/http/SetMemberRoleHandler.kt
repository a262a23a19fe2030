/*
 * Serves a role-change request in a fixed order: capability check, body parsing, caller lookup,
 * then one call to the gate client. Each early step ends the handler with its own status, and only
 * a successful outcome writes to the audit log. The gate's outcome picks the HTTP status and body.
 */
package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.auth.Outcome
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.security.gate.BurrowMemberRoleChange
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Changes a member's role to the one in the request, records the change in
 * the audit trail and responds with the updated member list.
 */
internal class SetMemberRoleHandler(private val services: AppServices) {
    suspend fun handle(routingContext: RoutingContext) {
        val call = routingContext.call
        // A null result ends the handler at once, and this handler writes no response of its own
        // in that case.
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.MEMBER, Verb.WRITE) ?: return
        // Any failure to read or deserialize the body becomes null, so a malformed request always
        // yields 400 rather than an exception.
        val request = runCatching { call.receive<SetMemberRoleRequest>() }.getOrNull()
        if (request == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Invalid request"))
            return
        }
        // The slug, secret and token identify the caller to the gate, separately from the
        // capability check above, and their absence yields 401.
        val (slug, secret, token) = MemberRoutes.callerInfo(services, call) ?: run {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ApiError("Unauthenticated"))
            return
        }
        val result = services.burrowGateClient.changeMemberRole(slug, secret, token, BurrowMemberRoleChange(request.accountId, request.roleId))
        when (result) {
            is Outcome.Ok -> {
                // A failed audit write is logged but does not fail the request.
                runCatching {
                    val updated = result.value
                    // The audited email and role name are looked up in the returned member list by
                    // the requested account and role ids.
                    services.auditLog.record(principal.toAuditActor(), AuditEvent.ChangeMemberRole(
                        email = MemberRoutes.memberEmail(updated, request.accountId),
                        roleName = MemberRoutes.memberRoleName(updated, request.roleId),
                    ), ip = ClientAddressResolver.resolveClientAddress(call))
                }.onFailure { e -> MemberRoutes.logger.warn("Could not record a member action in the audit trail", e) }
                call.response.status(HttpStatusCode.OK)
                call.respond(result.value)
            }
            is Outcome.Refused -> {
                // Refused passes the gate's own message through, while Denied below uses fixed
                // text; both give 403.
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiError(result.message))
            }
            Outcome.Denied -> {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiError("That wasn't allowed."))
            }
            Outcome.Unavailable -> {
                // 502 signals that the gate could not be reached, not that the request itself was
                // bad.
                call.response.status(HttpStatusCode.BadGateway)
                call.respond(ApiError("Can't reach RatelKey"))
            }
        }
    }
}
