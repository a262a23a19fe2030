/*
 * Handles a request to set one field of a structured secret. The caller must hold write capability
 * on secrets, then four path parameters and a JSON body are read, and the secret writer is called
 * with them, the audit actor and the client address. Each SetResult the writer returns is turned
 * into an HTTP status and a body.
 */
package com.brinoza.burrow.secrets.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.burrow.secrets.vault.SecretWriter.SetResult
import com.brinoza.security.gate.CapabilitySurface
import com.brinoza.security.gate.CapabilityVerb
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Sets one field of a structured secret. The response carries the secret name, the field and
 * the version, never the value.
 */
internal class SetFieldHandler(private val services: AppServices) {

    suspend fun handle(ctx: RoutingContext) {
        val call = ctx.call
        // A null principal ends the handler here; this method writes no response of its own in
        // that case.
        val principal = services.principalResolver.requireCapability(
            call,
            CapabilitySurface.SECRET,
            CapabilityVerb.WRITE,
        ) ?: return
        // Parameters are checked in this order, so the first missing one sets the message: with
        // both env and name absent, the reply is "Missing environment".
        val slug = call.parameters["slug"] ?: return badRequest(call, "Missing project")
        val env = call.parameters["env"] ?: return badRequest(call, "Missing environment")
        val name = call.parameters["name"] ?: return badRequest(call, "Missing secret")
        val field = call.parameters["field"] ?: return badRequest(call, "Missing field")
        // Any failure to read or parse the body becomes null, so a malformed body gives 400
        // "Invalid request" instead of throwing.
        val request = runCatching { call.receive<SetFieldRequest>() }.getOrNull()
            ?: return badRequest(call, "Invalid request")

        // Every outcome except a successful set and a 409 non-structured secret becomes an error
        // reply, and Invalid passes the writer's reason through unchanged.
        when (
            val result = services.secretWriter.setSecret(
                projectSlug = slug,
                envSlug = env,
                name = name,
                field = field,
                value = request.value,
                actor = principal.toAuditActor(),
                source = ClientAddressResolver.resolveClientAddress(call),
            )
        ) {
            is SetResult.Set ->
                call.respond(HttpStatusCode.OK, SetFieldView(result.name, result.field, result.version))
            SetResult.ProjectNotFound ->
                call.respond(HttpStatusCode.NotFound, ApiError("No such project"))
            SetResult.EnvironmentNotFound ->
                call.respond(HttpStatusCode.NotFound, ApiError("No such environment"))
            SetResult.NotFound ->
                call.respond(HttpStatusCode.NotFound, ApiError("No such secret"))
            SetResult.NotStructured ->
                call.respond(HttpStatusCode.Conflict, ApiError("'$name' is not a structured secret."))
            SetResult.FieldNotFound ->
                call.respond(HttpStatusCode.NotFound, ApiError("No such field"))
            is SetResult.Invalid ->
                call.respond(HttpStatusCode.BadRequest, ApiError(result.reason))
        }
    }

    /**
     * Returning the respond result lets callers end handle with `?: return badRequest(...)` in a
     * single expression.
     */
    private suspend fun badRequest(call: ApplicationCall, message: String) =
        call.respond(HttpStatusCode.BadRequest, ApiError(message))
}
