/*
 * Handles a role-deletion request: it checks that the caller may delete on the member surface,
 * parses the body, takes a snapshot of the burrow's roles, asks the gate client to delete the role
 * and, on success, records an audit event. The snapshot is taken before the delete so the audit
 * entry can still name the deleted role. If the snapshot cannot be fetched, roleName receives
 * null. Each delete outcome maps to one HTTP status.
 */
package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.auth.Outcome
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.security.gate.BurrowRoleDelete
import com.brinoza.security.gate.BurrowRoleList
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal class DeleteRoleHandler(private val services: AppServices) {
    suspend fun handle(routingContext: RoutingContext) {
        val call = routingContext.call
        // A null principal ends the handler here, and this method sends no reply of its own.
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.MEMBER, Verb.DELETE) ?: return
        // A missing body and a body that fails to deserialize both get the same 400 reply.
        val request =
            runCatching { call.receiveNullable<DeleteRoleRequest>() ?: throw CannotTransformContentToTypeException(typeOf<DeleteRoleRequest>()) }.getOrNull()
                ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
        val caller = MemberRoutes.callerInfo(services, call)
        // Role list as it was before the deletion, used to resolve role names for the audit entry
        val list: BurrowRoleList? = caller
            ?.let { (slug, secret, token) ->
                (services.burrowGateClient.listRoles(slug, secret, token) as? Outcome.Ok)?.value
            }
        // Role names come from the pre-deletion snapshot held in list, not from the receiver. When
        // reassignTo is null, the target name stays null.
        fun (BurrowRoleList).buildAuditEntry(): AuditEvent.DeleteRole {
            val roleName = MemberRoutes.roleName(list, request.id)
            val targetRoleName = request.reassignTo?.let { MemberRoutes.roleName(list, it) }
            return AuditEvent.DeleteRole(roleName, targetRoleName)
        }
        // Caller info is read a second time here. If it is absent, the request ends with 401
        // before any delete is attempted.
        val (slug, secret, token) = MemberRoutes.callerInfo(services, call) ?: return call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthenticated"))
        when (val outcome = services.burrowGateClient.deleteRole(slug, secret, token, BurrowRoleDelete(request.id, request.reassignTo))) {
            is Outcome.Ok -> {
                // An audit failure is only logged as a warning, so a completed deletion still
                // returns 200.
                call.runCatching {
                    services.auditLog.record(
                        principal.toAuditActor(),
                        outcome.value.buildAuditEntry(),
                        ip = ClientAddressResolver.resolveClientAddress(this)
                    )
                }.exceptionOrNull()?.let { MemberRoutes.logger.warn("Could not record a member action in the audit trail", it) }
                call.respond(HttpStatusCode.OK, outcome.value)
            }
            is Outcome.Refused -> call.respond(HttpStatusCode.Forbidden, ApiError(outcome.message))
            // Refused passes on the gate's message, while Denied uses fixed text; both answer 403.
            Outcome.Denied -> call.respond(HttpStatusCode.Forbidden, ApiError("That wasn't allowed."))
            Outcome.Unavailable -> call.respond(HttpStatusCode.BadGateway, ApiError("Can't reach RatelKey"))
        }
    }
}
