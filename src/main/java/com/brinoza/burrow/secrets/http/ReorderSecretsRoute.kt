/*
 * Handles a request to reorder secrets. It checks that the caller may write secrets, reads the
 * project slug and environment from the path, parses the body, then hands the order, audit actor
 * and client address to the secret reorderer. Each early failure responds and returns before the
 * reorderer runs.
 */
package com.brinoza.burrow.secrets.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.burrow.secrets.vault.SecretReorderer.SecretReorderResult
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Sets a new order for the secrets of a project's environment. */
internal class ReorderSecretsRoute(private val services: AppServices) {
    suspend operator fun invoke(context: RoutingContext): Unit =
        with(context) {
            // A null principal ends the handler without any response from this route.
            val principal =
                services.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.WRITE) ?: return
            val slug = call.parameters["slug"]
                ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing project"))
            val environment = call.parameters["env"]
                ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing environment"))
            // A body that cannot be read as a reorder request counts as invalid
            val body = runCatching { call.receive<ReorderSecretsRequest>() }.getOrNull()
                ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
            // This route does not check body.order itself, so any rejection of the order comes
            // back as Invalid with a reason.
            val result = services.secretReorderer.reorderSecrets(
                slug,
                environment,
                body.order,
                principal.toAuditActor(),
                ClientAddressResolver.resolveClientAddress(call),
            )
            when (result) {
                // Success sends 204 with no body, while the not-found cases give 404 and an
                // invalid order gives 400 carrying the reorderer's reason.
                SecretReorderResult.Reordered -> call.respond(HttpStatusCode.NoContent)
                SecretReorderResult.ProjectNotFound -> call.respond(HttpStatusCode.NotFound, ApiError("No such project"))
                SecretReorderResult.EnvironmentNotFound -> call.respond(HttpStatusCode.NotFound, ApiError("No such environment"))
                is SecretReorderResult.Invalid -> call.respond(HttpStatusCode.BadRequest, ApiError(result.reason))
            }
        }
}
