/*
 * Deletes a machine over HTTP. Access is gated on MACHINE/DELETE rather than WRITE and is checked
 * before the `id` path parameter is parsed as a UUID. The deleter gets the id, the caller's audit
 * actor and the resolved client address, and its Boolean result decides the status.
 */
package com.brinoza.burrow.machines.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver.resolveClientAddress
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID

/** Needs MACHINE/DELETE access; deletes the machine named by the `id` path parameter and answers 204, 400 or 404. */
internal class DeleteMachineRoute(private val services: AppServices) : RouteHandler {
    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        // A null capability result stops the handler here; no response is sent by this code for
        // that case.
        val target = services.principalResolver.requireCapability(call, BurrowSurface.MACHINE, Verb.DELETE) ?: return
        // Both an absent `id` and a malformed one throw inside fromString; runCatching maps each
        // to null, giving 400.
        val id = runCatching { UUID.fromString(call.parameters["id"]) }.getOrNull()
        if (id == null) {
            call.respond(HttpStatusCode.BadRequest, ApiError("Invalid id"))
            return
        }
        // A false result from delete maps to 404.
        if (services.machineDeleter.delete(id, target.toAuditActor(), resolveClientAddress(call))) {
            call.respond(HttpStatusCode.NoContent)
        } else {
            call.respond(HttpStatusCode.NotFound, ApiError("No such machine"))
        }
    }
}
