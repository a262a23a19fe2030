package com.brinoza.burrow.machines.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.burrow.platform.http.RequestOrigin
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Issues a machine enrolment token. The caller needs write access on the machine surface;
 * the response carries a link built from the request's base URL and, when one can be
 * resolved, a portable link.
 */
class CreateTokenHandler(
    private val services: AppServices,
) : RouteHandler {

    override suspend fun invoke(ctx: RoutingContext) {
        val call = ctx.call

        // The gate has already answered the call when it returns null.
        val viewer = services.principalResolver.requireCapability(
            call = call,
            surface = BurrowSurface.MACHINE,
            verb = Verb.WRITE,
        ) ?: return

        // The body is read only after the capability check, so a caller without write access gets
        // the gate's answer, never a 400.
        val req = runCatching { call.receive<CreateTokenRequest>() }.getOrNull() ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Invalid request"))
            return
        }

        // The owner comes from the session principal (the actor), not from the request body.
        val created = services.bootstrapTokenIssuer.issue(
            label = req.name,
            lifetimeMinutes = services.settingsStore.settings.machineTokenTtlMinutes,
            actor = viewer.toAuditActor(),
            clientIp = ClientAddressResolver.resolveClientAddress(call),
        )

        // This link uses whatever host and port the caller reached, which may only work from the
        // caller's network.
        val baseUrl = RequestOrigin.getBaseUrlWithPort(call, services.port)
        // When no portable origin resolves, remoteCode is null and remoteUnavailable carries the
        // reason.
        val origin = resolveAddress(services)

        call.response.status(HttpStatusCode.OK)
        call.respond(
            CreatedTokenView(
                id = created.id.toString(),
                token = created.rawToken,
                expiresAt = created.expiresAt,
                code = buildLink(services, baseUrl = baseUrl, rawToken = created.rawToken),
                remoteCode = origin.origin?.let { buildLink(services, baseUrl = it, rawToken = created.rawToken) },
                remoteUnavailable = origin.reason,
            ),
        )
    }
}
