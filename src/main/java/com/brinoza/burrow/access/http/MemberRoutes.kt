package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.auth.MemberPrincipal
import com.brinoza.burrow.access.auth.Outcome
import com.brinoza.burrow.access.auth.extractBearerToken
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.security.gate.BurrowMemberList
import com.brinoza.security.gate.BurrowRoleList
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/*
 * HTTP surface for role and member administration.
 *
 * Every action is forwarded to the security service using the burrow's own
 * identity (slug + handoff secret). On success, an audit event is written to
 * the Burrow audit trail; a failure to record it is logged but does not change
 * the response.
 */

object MemberRoutes {

    internal val logger: Logger = LoggerFactory.getLogger("com.brinoza.burrow.access.MemberRoutes")

    /**
     * Register all role and member admin routes under the given route group.
     */
    fun registerRoutes(route: Route, appServices: AppServices) {
        route.route("/v1/members") { memberRoutes(appServices, this) }
        route.route("/v1/roles") { roleRoutes(appServices, this) }
    }

    private fun memberRoutes(appServices: AppServices, route: Route) {
        // A bare get at the group root serves GET /v1/members itself.
        route.get(memberListHandler(appServices))
        route.post("/invite", inviteMemberHandler(appServices))
        route.post("/role") { SetMemberRoleHandler(appServices).handle(this) }
        route.post("/disable") { DisableMemberHandler(appServices).handle(this) }
        route.post("/remove") { RemoveMemberRoute(appServices).handle(this) }
    }

    private fun roleRoutes(appServices: AppServices, route: Route) {
        // A bare get at the group root serves GET /v1/roles itself.
        route.get(memberRolesHandler(appServices))
        route.post("/save") { SaveRoleHandler(appServices).runWith(this) }
        route.post("/delete") { DeleteRoleHandler(appServices).handle(this) }
    }

    /**
     * The role list endpoint. It needs read access to the member surface; a successful read is
     * recorded in the audit trail as a role listing.
     */
    private fun memberRolesHandler(appServices: AppServices): suspend RoutingContext.() -> Unit = handler@{
        val principal = appServices.principalResolver.requireCapability(call, BurrowSurface.MEMBER, Verb.READ)
            ?: return@handler
        call.respondAudited(appServices, principal, AuditEvent.ListMembers(true)) { slug, secret, token ->
            appServices.burrowGateClient.listRoles(slug, secret, token)
        }
    }

    // ── Response helpers ────────────────────────────────────────────────────────

    /**
     * Extract the burrow identity triple (slug, secret, memberToken) or
     * return null when any part is missing — the caller is then treated as
     * unauthenticated.
     */
    internal fun callerInfo(appServices: AppServices, call: ApplicationCall): Triple<String, String, String>? {
        // A missing bearer token returns null here, before the burrow identity is read, so both gaps
        // end in the same 401.
        val token = extractBearerToken(call) ?: return null
        // A null burrow identity also yields null, so the caller gets 401 even when it sent a valid
        // token.
        val identity = appServices.accessStore.findIdentity() ?: return null
        return Triple(identity.slug, identity.handoffSecret, token)
    }

    /**
     * Generic response handler that unwraps [Outcome], sets the HTTP status,
     * writes the audit event, and sends the response body.
     *
     * @param call the Ktor application call
     * @param appServices application services (for the caller identity and audit)
     * @param principal the decoded actor (used only for audit)
     * @param toEvent maps the success payload to an [AuditEvent]
     * @param check runs the security-service call and returns the [Outcome]
     */
    private suspend inline fun <reified T : Any> ApplicationCall.respondAudited(
        appServices: AppServices,
        principal: MemberPrincipal,
        noinline toEvent: (T) -> AuditEvent,
        noinline check: (burrowSlug: String, burrowSecret: String, memberToken: String) -> Outcome<T>
    ) {
        val caller = callerInfo(appServices, this)
        if (caller == null) {
            response.status(HttpStatusCode.Unauthorized)
            respond(ApiError("Unauthenticated"))
            return
        }
        val (slug, secret, token) = caller
        // The security service is called only once slug, secret and token are all present, so a 401
        // never costs a remote call.
        val outcome = check(slug, secret, token)
        when (outcome) {
            is Outcome.Ok -> {
                // Auditing is best-effort. toEvent runs inside runCatching, so a failure in mapping or
                // in recording is only logged, and the caller still gets 200 with the payload.
                runCatching {
                    appServices.auditLog.record(
                        actor = principal.toAuditActor(),
                        event = toEvent(outcome.value),
                        ip = ClientAddressResolver.resolveClientAddress(this)
                    )
                }.onFailure { failure ->
                    logger.warn("Could not record a member action in the audit trail", failure)
                }
                // The audit record is written before the response is sent, so a slow audit log delays
                // the reply.
                response.status(HttpStatusCode.OK)
                respond(outcome.value)
            }

            is Outcome.Refused -> {
                // Refused passes the service's own message through, while Denied below gives a fixed
                // text. Both map to 403.
                response.status(HttpStatusCode.Forbidden)
                respond(ApiError(outcome.message))
            }

            Outcome.Denied -> {
                response.status(HttpStatusCode.Forbidden)
                respond(ApiError("That wasn't allowed."))
            }

            Outcome.Unavailable -> {
                // 502 marks a failure to reach the upstream service, which keeps it apart from the
                // caller's own 401 or 403.
                response.status(HttpStatusCode.BadGateway)
                respond(ApiError("Can't reach RatelKey"))
            }
        }
    }

    /**
     * Variant of [respondAudited] that records a fixed [AuditEvent].
     */
    private suspend inline fun <reified T : Any> ApplicationCall.respondAudited(
        appServices: AppServices,
        principal: MemberPrincipal,
        event: AuditEvent,
        noinline check: (burrowSlug: String, burrowSecret: String, memberToken: String) -> Outcome<T>
    ) {
        val caller = callerInfo(appServices, this)
        if (caller == null) {
            response.status(HttpStatusCode.Unauthorized)
            respond(ApiError("Unauthenticated"))
            return
        }
        val (slug, secret, token) = caller
        val outcome = check(slug, secret, token)
        when (outcome) {
            is Outcome.Ok -> {
                // The same fixed event is recorded whatever the payload holds. Use the overload with
                // toEvent when the entry must reflect the result.
                runCatching {
                    appServices.auditLog.record(
                        actor = principal.toAuditActor(),
                        event = event,
                        ip = ClientAddressResolver.resolveClientAddress(this)
                    )
                }.onFailure { failure ->
                    logger.warn("Could not record a member action in the audit trail", failure)
                }
                response.status(HttpStatusCode.OK)
                respond(outcome.value)
            }

            is Outcome.Refused -> {
                response.status(HttpStatusCode.Forbidden)
                respond(ApiError(outcome.message))
            }

            Outcome.Denied -> {
                response.status(HttpStatusCode.Forbidden)
                respond(ApiError("That wasn't allowed."))
            }

            Outcome.Unavailable -> {
                response.status(HttpStatusCode.BadGateway)
                respond(ApiError("Can't reach RatelKey"))
            }
        }
    }

    /**
     * Resolve the display name for [roleId] from a [BurrowMemberList],
     * falling back to the raw id.
     */
    internal fun memberRoleName(list: BurrowMemberList, roleId: String): String =
        list.members.firstOrNull { it.roleId == roleId }?.roleName
            ?.takeIf { it.isNotBlank() }
            ?: roleId

    /**
     * Resolve the display name for [roleId] from a [BurrowRoleList],
     * falling back to the raw id.
     */
    internal fun roleName(list: BurrowRoleList?, roleId: String): String =
        list?.roles?.firstOrNull { it.id == roleId }?.name
            ?.takeIf { it.isNotBlank() }
            ?: roleId

    /**
     * Resolve the display email for [accountId] from a [BurrowMemberList],
     * falling back to the account id.
     */
    internal fun memberEmail(list: BurrowMemberList, accountId: String): String =
        list.members.firstOrNull { it.accountId == accountId }?.email
            ?: accountId
}

/**
 * The member list endpoint. It needs read access to the member surface. The answer comes from
 * [AppServices.burrowGateClient], and every successful read is recorded in the audit trail as a member
 * action, together with the client address.
 */
fun memberListHandler(services: AppServices): suspend RoutingContext.() -> Unit = handler@{
    // On null the handler stops without writing a response of its own.
    val principal = services.principalResolver.requireCapability(call, BurrowSurface.MEMBER, Verb.READ)
        ?: return@handler
    val action = AuditEvent.ListMembers(false)
    // Caller details can be missing even after the capability check passes; that case answers 401,
    // not 403.
    val caller = MemberRoutes.callerInfo(services, call) ?: run {
        call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthenticated"))
        return@handler
    }
    val (slug, secret, token) = caller
    when (val out = services.burrowGateClient.listMembers(slug, secret, token)) {
        is Outcome.Ok<BurrowMemberList> -> {
            // A failed audit write is only logged; the list is still served.
            runCatching {
                // Only the Ok branch is audited, and the entry is written before the list is sent.
                services.auditLog.record(
                    principal.toAuditActor(), action,
                    ip = ClientAddressResolver.resolveClientAddress(call),
                )
            }.onFailure { MemberRoutes.logger.warn("Could not record a member action in the audit trail", it) }
            call.respond(HttpStatusCode.OK, out.value)
        }

        // Denied gets a fixed message, while Refused passes the gate's own message through.
        Outcome.Denied -> call.respond(HttpStatusCode.Forbidden, ApiError("That wasn't allowed."))

        is Outcome.Refused -> call.respond(HttpStatusCode.Forbidden, ApiError(out.message))
        // An unreachable gate answers 502, so clients can tell it apart from a 403 denial.
        Outcome.Unavailable -> call.respond(HttpStatusCode.BadGateway, ApiError("Can't reach RatelKey"))
    }
}
