/*
 * Reveals the raw value of an existing bootstrap token again for a caller with MACHINE WRITE
 * capability, recording the caller and client address with the reveal. On success it answers 200
 * with the token, its expiry, a link built from this request's base URL and, when a remote origin
 * resolves, a second link for that origin. An unknown id gives 404, a token whose raw value was
 * not kept gives 410 telling the client to create a new one, and a malformed id gives 400.
 */
package com.brinoza.burrow.machines.http

import com.brinoza.burrow.machines.catalog.BootstrapTokenRevealer.BootstrapRevealResult
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.burrow.platform.http.RequestOrigin
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.CapabilityVerb
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID

class TokenCodeHandler(
    private val appServices: AppServices,
) : RouteHandler {
    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val caller = appServices.principalResolver.requireCapability(
            call = call,
            surface = BurrowSurface.MACHINE,
            verb = CapabilityVerb.WRITE,
        ) ?: return

        val id = call.parameters["id"]?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        if (id == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Invalid id"))
            return
        }
        when (val result = appServices.bootstrapTokenRevealer.reveal(
            uuid = id,
            actor = caller.toAuditActor(),
            clientIp = ClientAddressResolver.resolveClientAddress(call),
        )) {
            is BootstrapRevealResult.Revealed -> {
                // The local link's base comes from this call combined with the configured port in
                // appServices.port.
                val baseUrl = RequestOrigin.getBaseUrlWithPort(call, appServices.port)
                // The remote address is resolved from appServices alone, not from the request, and
                // carries either an origin or a reason.
                val remote = resolveAddress(appServices)
                // remoteCode is null when no remote origin resolves, while remoteUnavailable is sent
                // either way.
                val view = CreatedTokenView(
                    id = id.toString(),
                    token = result.rawToken,
                    expiresAt = result.expiresAt,
                    code = buildLink(appServices, baseUrl, result.rawToken),
                    remoteCode = remote.origin?.let { buildLink(appServices, it, result.rawToken) },
                    remoteUnavailable = remote.reason,
                )

                call.response.status(HttpStatusCode.OK)
                call.respond(view)
            }
            BootstrapRevealResult.NotFound -> {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(ApiError("No such invitation"))
            }
            // NotStored answers 410 Gone rather than 404, since the invitation is known but its
            // raw token cannot be returned.
            BootstrapRevealResult.NotStored -> {
                call.response.status(HttpStatusCode.Gone)
                call.respond(ApiError("This invitation predates re-copying. Create a new one."))
            }
        }
    }
}
