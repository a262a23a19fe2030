package com.brinoza.burrow.machines.http

import com.brinoza.burrow.machines.auth.RequestAuthenticator
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.burrow.secrets.vault.SecretLookup
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route

/**
 * Every machine route is mounted under /v1/machine.
 */
fun install(route: Route, appServices: AppServices) {
    route.route("/v1/machine") {
        registerMachineRoutes(appServices)
    }
}

private fun Route.registerSecretRoutes(appServices: AppServices) {
    get {
        // No request values are passed for the listing, only the scope.
        val machine = appServices.requestAuthenticator().authenticate(call, "secrets.list", emptyList())
        when (machine) {
            is RequestAuthenticator.AuthResult.Rejected -> {
                call.respond(HttpStatusCode.Unauthorized, MachineError(machine.reason))
            }
            is RequestAuthenticator.AuthResult.Authorized -> {
                // Resolved once, so the recorded address and the address passed to the listing are
                // the same.
                val clientAddress = ClientAddressResolver.resolveClientAddress(call)
                // runCatching swallows a failed record, so the listing is still returned.
                runCatching {
                    appServices.nonceStore().record(
                        machine.machine.id,
                        System.currentTimeMillis(),
                        clientAddress,
                    )
                }
                call.respond(
                    HttpStatusCode.OK,
                    MachineSecretsView(
                        secrets = appServices.secretListing()
                            .listEntries(machine.machine, clientAddress, machine.channel.name),
                    ),
                )
            }
        }
    }
    get("/{project}/{env}/{name}") {
        // orEmpty hands the lookup an empty string rather than null.
        val project = call.parameters["project"].orEmpty()
        val env = call.parameters["env"].orEmpty()
        val name = call.parameters["name"].orEmpty()
        // A blank or whitespace-only field counts as no field, so the whole secret is looked up.
        val field = call.request.queryParameters["field"]?.trim()?.takeIf { it.isNotBlank() }
        // The path parts and the field go to authenticate with the scope. listOfNotNull drops the
        // field when it is absent, while project, env and name are always passed, even when empty.
        val machine = appServices.requestAuthenticator()
            .authenticate(call, "secret.read", listOfNotNull(project, env, name, field))
        when (machine) {
            is RequestAuthenticator.AuthResult.Rejected -> {
                call.respond(HttpStatusCode.Unauthorized, MachineError(machine.reason))
            }
            is RequestAuthenticator.AuthResult.Authorized -> {
                val clientAddress = ClientAddressResolver.resolveClientAddress(call)
                val result = appServices.secretLookup().lookup(
                    machine.machine,
                    project,
                    env,
                    name,
                    clientAddress,
                    machine.channel.name,
                    field,
                )
                // Record the access; a failure here does not fail the request.
                runCatching {
                    // This runs after the lookup whatever its result, so denied and not-found
                    // reads are recorded too.
                    appServices.nonceStore().record(
                        machine.machine.id,
                        System.currentTimeMillis(),
                        clientAddress,
                    )
                }
                when (result) {
                    is SecretLookup.LookupResult.Found ->
                        call.respond(
                            HttpStatusCode.OK,
                            MachineSecretView(result.name, result.value, result.type, result.version),
                        )
                    is SecretLookup.LookupResult.FoundFields ->
                        call.respond(
                            HttpStatusCode.OK,
                            MachineStructuredView(
                                name = result.name,
                                fields = result.fields.map {
                                    MachineFieldView(it.name, it.value, it.type)
                                },
                            ),
                        )
                    // The message names only the project and environment, not the secret asked
                    // for.
                    SecretLookup.LookupResult.Forbidden ->
                        call.respond(
                            HttpStatusCode.Forbidden,
                            MachineError("this machine has no grant for $project/$env"),
                        )
                    SecretLookup.LookupResult.ProjectNotFound ->
                        call.respond(HttpStatusCode.NotFound, MachineError("no such project '$project'"))
                    SecretLookup.LookupResult.EnvironmentNotFound ->
                        call.respond(
                            HttpStatusCode.NotFound,
                            MachineError("no such environment '$env' in project '$project'"),
                        )
                    SecretLookup.LookupResult.NotFound ->
                        call.respond(HttpStatusCode.NotFound, MachineError("no such secret '$name' in $project/$env"))
                    SecretLookup.LookupResult.FieldNotFound ->
                        call.respond(HttpStatusCode.NotFound, MachineError("no such field '$field' on '$name'"))
                    // Only a fixed message goes out; nothing about the cause is put in the
                    // response.
                    SecretLookup.LookupResult.DecryptFailed ->
                        call.respond(
                            HttpStatusCode.InternalServerError,
                            MachineError("secret decryption failed"),
                        )
                }
            }
        }
    }
}

private fun Route.registerMachineRoutes(appServices: AppServices) {
    // The get handlers inside serve GET /v1/machine/secrets and GET
    // /v1/machine/secrets/{project}/{env}/{name}.
    route("/secrets") { registerSecretRoutes(appServices) }
    get("/projects") {
        val machine = appServices.requestAuthenticator().authenticate(call, "projects.list", emptyList())
        when (machine) {
            is RequestAuthenticator.AuthResult.Rejected ->
                call.respond(HttpStatusCode.Unauthorized, MachineError(machine.reason))
            is RequestAuthenticator.AuthResult.Authorized -> {
                val clientAddress = ClientAddressResolver.resolveClientAddress(call)
                runCatching {
                    appServices.nonceStore().record(
                        machine.machine.id,
                        System.currentTimeMillis(),
                        clientAddress,
                    )
                }
                call.respond(
                    HttpStatusCode.OK,
                    MachineProjectsView(
                        projects = appServices.projectListing()
                            .listEntries(machine.machine, clientAddress, machine.channel.name)
                            .map { MachineProjectView(it.project, it.categories) },
                    ),
                )
            }
        }
    }
}
