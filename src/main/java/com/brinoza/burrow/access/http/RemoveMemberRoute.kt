/*
 * Removes a member over HTTP by checking the caller's member-delete capability, parsing the body,
 * looking up the caller's gate credentials, asking the gate client to remove the member, and
 * mapping the outcome to a status. After a successful removal it writes an audit entry and then
 * responds with the returned member list.
 */
package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.auth.Outcome
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.security.gate.BurrowMemberList
import com.brinoza.security.gate.BurrowMemberRemoval
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class RemoveMemberRoute(private val appServices: AppServices) {

    suspend fun handle(routingContext: RoutingContext) {
        val call = routingContext.call
        // A null result ends the handler without writing a response here.
        val principal = appServices.principalResolver.requireCapability(
            call, BurrowSurface.MEMBER, Verb.DELETE,
        ) ?: return

        // Any failure while reading the body becomes null, so it is reported as 400 rather than
        // thrown.
        val request = runCatching { call.receive<RemoveMemberRequest>() }.getOrNull()
        if (request == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Invalid request"))
            return
        }

        val email = request.email?.trim()?.lowercase()
        // The audit entry names the member by normalized e-mail when given, else by account id.
        val buildEvent: (BurrowMemberList) -> AuditEvent.RemoveMember = { list ->
            val member = email ?: request.accountId.orEmpty()
            AuditEvent.RemoveMember(email = member, pending = email != null)
        }

        // Missing caller info returns 401 even though the capability check above passed.
        val caller = MemberRoutes.callerInfo(appServices, call) ?: run {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ApiError("Unauthenticated"))
            return
        }

        val (slug, secret, token) = caller
        val outcome = appServices.burrowGateClient.removeMember(
            slug, secret, token,
            BurrowMemberRemoval(accountId = request.accountId, email = request.email),
        )

        when (outcome) {
            is Outcome.Ok<BurrowMemberList> -> {
                // Catching audit failures keeps a completed removal from being reported as an
                // error, and the client still gets 200.
                runCatching {
                    appServices.auditLog.record(
                        principal.toAuditActor(),
                        buildEvent(outcome.value),
                        ip = ClientAddressResolver.resolveClientAddress(call),
                    )
                }.onFailure {
                    MemberRoutes.logger.warn("Could not record a member action in the audit trail", it)
                }
                call.response.status(HttpStatusCode.OK)
                call.respond(outcome.value)
            }
            is Outcome.Refused -> {
                // Refused passes the gate's own message through, while Denied below gets fixed
                // text. Both return 403.
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiError(outcome.message))
            }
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
