/*
 * Lists the bootstrap tokens still active at the current time for a caller with MACHINE READ
 * capability, mapping each stored record to a view and answering 200 with the list.
 */
package com.brinoza.burrow.machines.http

import com.brinoza.burrow.platform.AppServices
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.CapabilityVerb
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class ListPendingTokensHandler(
    private val appServices: AppServices,
) : RouteHandler {
    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        appServices.principalResolver.requireCapability(
            call = call,
            surface = BurrowSurface.MACHINE,
            verb = CapabilityVerb.READ,
        ) ?: return

        // Wall-clock milliseconds go to listActive, so activity is judged against the moment of
        // this request.
        val now = System.currentTimeMillis()
        val view = appServices.bootstrapTokenStore.listActive(now).map {
            // copyable only reports whether the record carries a sealed token, and the token
            // itself never enters this view.
            PendingTokenView(
                id = it.id.toString(),
                name = it.name,
                expiresAt = it.expiresAt,
                createdAt = it.createdAt,
                copyable = it.sealedToken != null,
            )
        }
        call.response.status(HttpStatusCode.OK)
        call.respond(PendingTokenListView(view))
    }
}
