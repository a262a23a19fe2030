/*
 * Serves a request for one numbered version of a secret and writes the outcome as JSON. The caller
 * must first hold read capability on the secret surface. Path values, an optional field, the
 * caller's audit actor and client address then go to secretLookup. Each lookup outcome maps to its
 * own status and error text.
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

class SecretVersionHandler(private val services: AppServices) {
    suspend fun handle(context: RoutingContext) {
        val call = context.call
        // A null principal ends the handler here without writing any response in this method.
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.SECRET, Verb.READ) ?: return
        val slug = call.parameters["slug"] ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing project"))
        val env = call.parameters["env"] ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing environment"))
        val name = call.parameters["name"] ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Missing secret"))
        // A missing or non-numeric version such as "v2" gets 400, while "2" parses to 2. Signed
        // text such as "-1" also parses and is passed on.
        val version = call.parameters["version"]?.toIntOrNull() ?: return call.respond(HttpStatusCode.BadRequest, ApiError("Invalid version"))
        // Optional `?field=<name>` — addresses one leaf of a structured
        // secret. Blank is treated as absent.
        val field = call.request.queryParameters["field"]?.trim()?.takeIf { it.isNotBlank() }
        val result = services.secretLookup.lookup(
            projectSlug = slug,
            envSlug = env,
            name = name,
            actor = principal.toAuditActor(),
            origin = ClientAddressResolver.resolveClientAddress(call),
            version = version,
            field = field
        )
        // Found answers with a single value, while FoundFields answers with a list of name, value
        // and type entries.
        when (result) {
            is SecretLookup.LookupResult.Found ->
                call.respond(HttpStatusCode.OK, SecretValueView(result.name, result.value, result.type))
            is SecretLookup.LookupResult.FoundFields ->
                call.respond(HttpStatusCode.OK, StructuredValueView(
                    name = result.name,
                    fields = result.fields.map { FieldValueView(it.name, it.value, it.type) }
                ))
            // Each miss returns 404 with its own message, so the client can tell which path
            // segment or field did not match.
            SecretLookup.LookupResult.FieldNotFound -> call.respond(HttpStatusCode.NotFound, ApiError("No such field"))
            SecretLookup.LookupResult.NotFound -> call.respond(HttpStatusCode.NotFound, ApiError("No such secret version"))
            SecretLookup.LookupResult.ProjectNotFound -> call.respond(HttpStatusCode.NotFound, ApiError("No such project"))
            SecretLookup.LookupResult.EnvironmentNotFound -> call.respond(HttpStatusCode.NotFound, ApiError("No such environment"))
            // A decryption failure returns 500 rather than 404, because the lookup did not report
            // the secret as missing.
            SecretLookup.LookupResult.DecryptFailed -> call.respond(HttpStatusCode.InternalServerError, ApiError("Couldn't decrypt this secret."))
        }
    }
}
