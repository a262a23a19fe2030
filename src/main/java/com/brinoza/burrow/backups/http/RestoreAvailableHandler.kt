package com.brinoza.burrow.backups.http

import com.brinoza.burrow.platform.AppServices
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Reports whether a restore is available to a caller with read access to backups.
 */
internal class RestoreAvailableHandler(private val appServices: AppServices) {
    suspend fun RoutingContext.invoke() {
        // On null the caller lacks backup read access, and no availability is looked up.
        val principal = appServices.principalResolver
            .requireCapability(call, BurrowSurface.BACKUP, Verb.READ) ?: return
        // Only owners see the actual restore availability; everyone else is told none is available.
        val view = if (principal.owner) {
            restoreAvailable(appServices)
        } else {
            RestoreAvailableView(available = false)
        }
        // Both branches answer 200, so a non-owner's reply looks like an owner's when nothing is
        // available.
        call.response.status(HttpStatusCode.OK)
        call.respond(view)
    }
}
