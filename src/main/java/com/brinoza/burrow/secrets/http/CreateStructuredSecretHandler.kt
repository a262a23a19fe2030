/*
 * Handles an HTTP request to create a structured secret, made of named typed fields, in one
 * environment of a project. It checks that the caller may write secrets, reads the project and
 * environment slugs from the path and the fields from the JSON body, and passes them to the secret
 * creator with an audit actor and the client address. Each creator outcome becomes a status and a
 * body: 201 with the created view, 404 for an unknown project or environment, 409 for a duplicate
 * name, and 400 for invalid input.
 */
package com.brinoza.burrow.secrets.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.burrow.secrets.vault.SecretCreator
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class CreateStructuredSecretHandler(private val services: AppServices) {
    suspend fun handle(context: RoutingContext) {
        val call = context.call
        // When the capability check yields null, the handler returns at once and writes no
        // response of its own.
        val user = services.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.WRITE)
            ?: return
        val project = call.parameters["slug"]
        if (project == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Missing project"))
            return
        }
        val environment = call.parameters["env"]
        if (environment == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Missing environment"))
            return
        }
        // Any failure to read or deserialize the body, such as malformed JSON or a missing
        // property, is folded into null, so the client gets the generic 400 message rather than
        // the exception's details.
        val body = runCatching { call.receive<CreateStructuredRequest>() }.getOrNull()
        if (body == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Invalid request"))
            return
        }
        val fields = body.fields.map { SecretCreator.FieldInput(it.name, it.type, it.value) }
        val result = services.secretCreator.create(
            projectSlug = project,
            environmentSlug = environment,
            secretName = body.name,
            fields = fields,
            actor = user.toAuditActor(),
            ip = ClientAddressResolver.resolveClientAddress(call),
        )
        when (result) {
            is SecretCreator.CreateResult.Created -> {
                call.response.status(HttpStatusCode.Created)
                call.respond(CreatedStructuredView(result.name, result.fields))
            }
            SecretCreator.CreateResult.ProjectNotFound -> {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(ApiError("No such project"))
            }
            SecretCreator.CreateResult.EnvironmentNotFound -> {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(ApiError("No such environment"))
            }
            SecretCreator.CreateResult.AlreadyExists -> {
                call.response.status(HttpStatusCode.Conflict)
                // The name is trimmed for the message, so a request naming " db " reports "db".
                call.respond(ApiError("A secret named ${body.name.trim()} already exists in this project."))
            }
            is SecretCreator.CreateResult.Invalid -> {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiError(result.reason))
            }
        }
    }
}
