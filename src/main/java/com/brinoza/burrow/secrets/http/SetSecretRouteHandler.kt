/*
 * Handles a request to write a secret into one environment of a project. It checks that the caller
 * holds write access to secrets, reads the project slug and environment from the path, parses the
 * body, and passes these to the secret setter along with the caller's audit identity and client
 * address. Each setter outcome maps to one status and body: 201 with name, type and version, 404
 * for an unknown project or environment, 409 for an existing name, and 400 for invalid input. Each
 * early exit returns before the setter is called.
 */
package com.brinoza.burrow.secrets.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.burrow.secrets.vault.SecretSetter.SetResult
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class SetSecretRouteHandler(private val appServices: AppServices) {
    suspend fun handle(routingContext: RoutingContext) {
        val call = routingContext.call
        // A null principal ends the handler here, and this method writes no response of its own in
        // that case.
        val principal = appServices.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.WRITE)
            ?: return
        val slug = call.parameters["slug"] ?: run {
            // The status is set before respond because respond sends the reply. Every branch below
            // follows the same order.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Missing project"))
            return
        }
        val envName = call.parameters["env"] ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Missing environment"))
            return
        }
        // Any failure to read or parse the body is answered as an invalid request.
        val request = runCatching { call.receive<SetSecretRequest>() }.getOrNull() ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Invalid request"))
            return
        }

        // Each branch of this when sets the status and the body for one SetResult outcome.
        when (
            val setResult = appServices.secretSetter.set(
                projectSlug = slug,
                envSlug = envName,
                name = request.name,
                value = request.value,
                type = request.type,
                actor = principal.toAuditActor(),
                details = ClientAddressResolver.resolveClientAddress(call),
                force = request.create,
            )
        ) {
            is SetResult.Set -> {
                call.response.status(HttpStatusCode.Created)
                call.respond(SetSecretView(setResult.name, setResult.type, setResult.version))
            }
            SetResult.ProjectNotFound -> {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(ApiError("No such project"))
            }
            SetResult.EnvironmentNotFound -> {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(ApiError("No such environment"))
            }
            SetResult.AlreadyExists -> {
                call.response.status(HttpStatusCode.Conflict)
                // The message shows the trimmed name, while set received request.name
                // untrimmed.
                call.respond(ApiError("A secret named ${request.name.trim()} already exists in this project."))
            }
            is SetResult.Invalid -> {
                // The setter's reason text is sent back to the client unchanged.
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiError(setResult.reason))
            }
        }
    }
}
