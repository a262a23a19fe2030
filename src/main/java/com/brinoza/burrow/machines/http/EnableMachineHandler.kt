package com.brinoza.burrow.machines.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID

/**
 * Enables a machine by id. Requires the MACHINE surface at WRITE.
 */
class EnableMachineHandler(
    private val services: AppServices,
) : RouteHandler {
    override suspend fun invoke(ctx: RoutingContext) {
        val call = ctx.call
        // A null principal ends the handler here; this handler writes no response of its own in
        // that case.
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.MACHINE, Verb.WRITE) ?: return
        // A missing or malformed id parameter makes fromString throw; runCatching turns either
        // case into a 400.
        val id = runCatching { UUID.fromString(call.parameters["id"]) }.getOrNull() ?: run {
            call.response.status(HttpStatusCode.BadRequest); call.respond(ApiError("Invalid id")); return
        }

        // A false result is answered as 404, so enabling an unknown id is not treated as success.
        if (services.machineStateSetter.setEnabled(id, true, principal.toAuditActor(), ClientAddressResolver.resolveClientAddress(call))) {
            call.respond(HttpStatusCode.NoContent)
        } else {
            call.response.status(HttpStatusCode.NotFound); call.respond(ApiError("No such machine"))
        }
    }
}
