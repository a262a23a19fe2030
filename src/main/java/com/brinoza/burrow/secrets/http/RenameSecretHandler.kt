/*
 * Renames a secret within a project over HTTP. It checks that the caller may write secrets, takes
 * the project slug and current name from path parameters and the new name from the request body,
 * then passes them to the resource renamer with an audit actor and the client address. Each rename
 * outcome becomes a status code with either the new name or an error message.
 */
package com.brinoza.burrow.secrets.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.burrow.secrets.vault.ResourceRenamer.ResourceRenameResult
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class RenameSecretHandler(private val services: AppServices) {

    suspend fun handle(routingContext: RoutingContext) {
        val call = routingContext.call
        // A null principal ends the handler without writing any response here.
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.WRITE)
            ?: return
        val projectSlug = call.parameters["slug"]
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing project"))
        val secretName = call.parameters["name"]
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing secret"))
        // A body that cannot be read or parsed is treated as an invalid request
        val request = runCatching { call.receive<RenameSecretRequest>() }.getOrNull()
            ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))

        // The client address is passed as the audit details, alongside the actor derived from the
        // principal.
        when (val renamed = services.resourceRenamer.rename(
            projectSlug,
            secretName,
            request.name,
            principal.toAuditActor(),
            details = ClientAddressResolver.resolveClientAddress(call),
        )) {
            is ResourceRenameResult.Renamed -> call.respond(HttpStatusCode.OK, RenamedSecretView(name = renamed.name))
            // A missing project and a missing secret both give 404 and differ only in their
            // message.
            ResourceRenameResult.ProjectNotFound -> call.respond(HttpStatusCode.NotFound, ApiError("No such project"))
            ResourceRenameResult.NotFound -> call.respond(HttpStatusCode.NotFound, ApiError("No such secret"))
            // A clash with an existing secret name gives 409 rather than 400, unlike the renamer's
            // own validation failures.
            ResourceRenameResult.NameTaken -> call.respond(
                HttpStatusCode.Conflict,
                ApiError("A secret with that name already exists in this project."),
            )

            is ResourceRenameResult.Invalid -> call.respond(HttpStatusCode.BadRequest, ApiError(renamed.reason))
        }
    }
}
