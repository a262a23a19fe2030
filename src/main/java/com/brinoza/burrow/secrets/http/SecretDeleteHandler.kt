/*
 * Deletes one secret over HTTP. It first checks that the caller holds the secret delete
 * capability, then reads the project slug, environment name and secret name from the request
 * parameters. It passes these, with the caller's audit actor and client address, to the
 * environment secret remover. Each remover result is then mapped to an HTTP response.
 */
package com.brinoza.burrow.secrets.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.burrow.secrets.vault.EnvironmentSecretRemover
import com.brinoza.security.gate.CapabilitySurface
import com.brinoza.security.gate.CapabilityVerb
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Removes one secret from a project's environment once the caller holds the
 * secret delete capability.
 */
class SecretDeleteHandler(
    private val appServices: AppServices,
) {
    suspend fun execute(context: RoutingContext) {
        val call = context.call
        // The capability check runs before any parameter is read, so a caller without the
        // capability never reaches the missing-parameter replies; a null result ends the handler
        // at once.
        val auth = appServices.principalResolver.requireCapability(call, CapabilitySurface.SECRET, CapabilityVerb.DELETE) ?: return
        // Parameters are checked in the order project, environment, secret, so a request missing
        // several gets a 400 naming only the first one missing.
        val slug = call.parameters["slug"] ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Missing project"))
            return
        }
        val envName = call.parameters["env"] ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Missing environment"))
            return
        }
        val secretName = call.parameters["name"] ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Missing secret"))
            return
        }
        val actor = auth.toAuditActor()
        val client = ClientAddressResolver.resolveClientAddress(call)

        // The three not-found results all use 404 but carry different messages, so a client can
        // tell whether the project, the environment or the secret was missing.
        when (appServices.environmentSecretRemover.remove(slug, envName, secretName, actor, client)) {
            // A successful removal replies 204 with no body.
            EnvironmentSecretRemover.RemoveResult.Deleted -> call.respond(HttpStatusCode.NoContent)
            EnvironmentSecretRemover.RemoveResult.NotFound -> {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(ApiError("No such secret"))
            }
            EnvironmentSecretRemover.RemoveResult.ProjectNotFound -> {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(ApiError("No such project"))
            }
            EnvironmentSecretRemover.RemoveResult.EnvironmentNotFound -> {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(ApiError("No such environment"))
            }
        }
    }
}
