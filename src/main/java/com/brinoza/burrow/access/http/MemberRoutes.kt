package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.auth.Outcome
import com.brinoza.burrow.access.auth.toAuditEvent
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.security.gate.BurrowMemberList
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * The member list endpoint. It needs read access to the member surface. The answer comes from
 * [AppServices.memberGate], and every successful read is recorded in the audit trail as a member
 * action, together with the client address.
 */
fun memberListHandler(services: AppServices): suspend RoutingContext.() -> Unit = handler@{
    // On null the handler stops without writing a response of its own.
    val principal = services.principalResolver().requireCapability(call, BurrowSurface.MEMBER, Verb.READ)
        ?: return@handler
    val action = AuditEvent.ListMembers(false)
    // Caller details can be missing even after the capability check passes; that case answers 401,
    // not 403.
    val caller = callerInfo(services, call) ?: run {
        call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthenticated"))
        return@handler
    }
    val (memberId, caps, plan) = caller
    when (val out = services.memberGate().evaluate(memberId, caps, plan)) {
        is Outcome.Ok<BurrowMemberList> -> {
            // A failed audit write is only logged; the list is still served.
            runCatching {
                // Only the Ok branch is audited, and the entry is written before the list is sent.
                services.auditLog().record(
                    principal.toAuditEvent(), action,
                    clientAddress = ClientAddressResolver.resolve(call),
                )
            }.onFailure { log.warn("Could not record a member action in the audit trail", it) }
            call.respond(HttpStatusCode.OK, out.value)
        }

        // Denied gets a fixed message, while Refused passes the gate's own message through.
        Outcome.Denied -> call.respond(HttpStatusCode.Forbidden, ApiError("That wasn't allowed."))

        is Outcome.Refused -> call.respond(HttpStatusCode.Forbidden, ApiError(out.message))
        // An unreachable gate answers 502, so clients can tell it apart from a 403 denial.
        Outcome.Unavailable -> call.respond(HttpStatusCode.BadGateway, ApiError("Can't reach RatelKey"))
    }
}
