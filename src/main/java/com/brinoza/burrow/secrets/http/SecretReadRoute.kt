/*
 * Serves an HTTP read of one secret in a project environment, optionally narrowed to one field.
 * The handler checks the caller's read capability on the secret surface, then takes the project
 * slug, environment and secret name from path parameters, answering 400 when any is absent. It
 * passes these, with the caller's audit actor and client address, to the secret lookup and maps
 * each lookup result to a status and response body.
 */
package com.brinoza.burrow.secrets.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.burrow.secrets.vault.SecretLookup
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class SecretReadRoute(private val appServices: AppServices) {
    suspend fun handle(routingContext: RoutingContext) {
        val remoteCall = routingContext.call
        // A null caller ends the handler at once, before any parameter is read, and no response is
        // written here for that case.
        val caller = appServices.principalResolver.requireCapability(remoteCall, BurrowSurface.SECRET, Verb.READ)
            ?: return
        val slug = remoteCall.parameters["slug"] ?: run { remoteCall.response.status(HttpStatusCode.BadRequest); remoteCall.respond(ApiError("Missing project")); return }
        val env = remoteCall.parameters["env"] ?: run { remoteCall.response.status(HttpStatusCode.BadRequest); remoteCall.respond(ApiError("Missing environment")); return }
        val secretName = remoteCall.parameters["name"] ?: run { remoteCall.response.status(HttpStatusCode.BadRequest); remoteCall.respond(ApiError("Missing secret")); return }
        // A blank or whitespace-only value such as "  " becomes null, so the lookup gets no field
        // filter instead of an empty field name.
        val fieldQuery = remoteCall.request.queryParameters["field"]?.trim()?.takeIf { it.isNotBlank() }
        // A single value comes back as Found, and a structured secret comes back as FoundFields,
        // whose fields are each copied into a view.
        when (val outcome = appServices.secretLookup.lookup(slug, env, secretName, caller.toAuditActor(), ClientAddressResolver.resolveClientAddress(remoteCall), field = fieldQuery)) {
            is SecretLookup.LookupResult.Found ->
                { remoteCall.response.status(HttpStatusCode.OK); remoteCall.respond(SecretValueView(name = outcome.name, value = outcome.value, type = outcome.type)) }

            is SecretLookup.LookupResult.FoundFields ->
                { remoteCall.response.status(HttpStatusCode.OK); remoteCall.respond(StructuredValueView(name = outcome.name, fields = outcome.fields.map { FieldValueView(name = it.name, value = it.value, type = it.type) })) }

            // FieldNotFound, NotFound, ProjectNotFound and EnvironmentNotFound all answer 404 and
            // differ only in their message.
            SecretLookup.LookupResult.FieldNotFound ->
                { remoteCall.response.status(HttpStatusCode.NotFound); remoteCall.respond(ApiError("No such field")) }

            SecretLookup.LookupResult.NotFound ->
                { remoteCall.response.status(HttpStatusCode.NotFound); remoteCall.respond(ApiError("No such secret")) }

            SecretLookup.LookupResult.ProjectNotFound ->
                { remoteCall.response.status(HttpStatusCode.NotFound); remoteCall.respond(ApiError("No such project")) }

            SecretLookup.LookupResult.EnvironmentNotFound ->
                { remoteCall.response.status(HttpStatusCode.NotFound); remoteCall.respond(ApiError("No such environment")) }

            // A decryption failure answers 500 with a fixed message that carries no detail from
            // the failure.
            SecretLookup.LookupResult.DecryptFailed ->
                { remoteCall.response.status(HttpStatusCode.InternalServerError); remoteCall.respond(ApiError("Couldn't decrypt this secret.")) }
        }
    }
}
