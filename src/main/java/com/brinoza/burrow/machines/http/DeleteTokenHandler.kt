/*
 * Revokes one bootstrap token by id for a caller with MACHINE DELETE capability, recording the
 * caller and client address with the revocation. A missing or malformed id gives 400, a false
 * result from revoke gives 404, and success gives 204 with no body.
 */
package com.brinoza.burrow.machines.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.CapabilityVerb
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID

class DeleteTokenHandler(
    private val appServices: AppServices,
) : RouteHandler {
    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        // A null caller ends the handler here with nothing more sent by this code.
        val caller = appServices.principalResolver.requireCapability(
            call = call,
            surface = BurrowSurface.MACHINE,
            verb = CapabilityVerb.DELETE,
        ) ?: return
        // An absent parameter and a string UUID.fromString rejects both become null, so either
        // gives the same 400.
        val id = call.parameters["id"]?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        if (id == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Invalid id"))
            return
        }
        val removed = appServices.bootstrapTokenRevoker
            .revoke(
                uuid = id,
                actor = caller.toAuditActor(),
                clientIp = ClientAddressResolver.resolveClientAddress(call),
            )

        // A false result from revoke is treated as an unknown id and answered with 404.
        if (!removed) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ApiError("No such token"))
            return
        }
        call.respond(HttpStatusCode.NoContent)
    }
}
