/*
 * Serves the structured field schema of one secret, looked up by project slug and secret name. The
 * checks run in order: capability, then the path parameters, then the project, then the secret.
 * Each failure sends its own status and error and stops there.
 */
package com.brinoza.burrow.secrets.http

import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.secrets.model.Secret
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Returns the structured fields schema of a secret.
 * Requires SECRET READ capability for the given project/name.
 */
class StructuredSecretFieldsHandler(private val appServices: AppServices) {
    suspend fun handle(routingContext: RoutingContext) {
        val call = routingContext.call
        // A null result ends the handler without any response from this method.
        appServices.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.READ) ?: return
        val slug = call.parameters["slug"] ?: run {
            call.respond(HttpStatusCode.BadRequest, ApiError("Missing project")); return
        }
        val name = call.parameters["name"] ?: run {
            call.respond(HttpStatusCode.BadRequest, ApiError("Missing secret")); return
        }
        // The slug is trimmed and lowercased, so " Api " looks up "api".
        val project = appServices.projectRepository.findBySlug(slug.trim().lowercase()) ?: run {
            call.respond(HttpStatusCode.NotFound, ApiError("No such project")); return
        }
        // The name is only trimmed, so its case is kept.
        when (val secret = appServices.secretRepository.findByName(project.id, name.trim())) {
            is Secret.StructuredSecret -> {
                // Only each field's name and lowercased type name are exposed.
                val fields = secret.fields.map { FieldSchemaView(it.name, it.type.lowercaseName) }
                call.respond(HttpStatusCode.OK, StructuredFieldsView(secret.name, fields))
            }
            is Secret.SingleSecret -> call.respond(HttpStatusCode.BadRequest, ApiError("Not a structured secret"))
            null -> call.respond(HttpStatusCode.NotFound, ApiError("No such secret"))
        }
    }
}
