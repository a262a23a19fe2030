/*
 * Serves two Ktor route trees: a machine-facing API under /v1/machine and an admin API under
 * /v1/machines. Each machine route calls RequestAuthenticator with an action label and an argument
 * list, and answers 401 with the failure reason when that fails. On success it resolves the client
 * address, tries to record last-seen, and asks a lister or MachineSecretLookup for data, turning
 * the result into a view or error status. The admin routes gate on a principal's MACHINE
 * capability; most delegate to handler objects, while listing and rename run inline here.
 */
package com.brinoza.burrow.machines.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.machines.access.Machine
import com.brinoza.burrow.machines.auth.RequestAuthenticator
import com.brinoza.burrow.machines.catalog.MachineRenamer
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.burrow.secrets.vault.MachineSecretLookup
import com.brinoza.security.gate.CapabilitySurface
import com.brinoza.security.gate.CapabilityVerb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.UUID

/** The routes ApiRoutes mounts as `MachineRoutes.install`: the signed machine API. */
object MachineRoutes {
    fun install(route: Route, appServices: AppServices) {
        // The machine API uses the singular /v1/machine prefix, separate from the admin tree that
        // registerRoutes mounts at /v1/machines.
        route.route("/v1/machine") {
            registerMachineRoutes(appServices)
        }
    }
}

/**
 * Mounted under /secrets: the bare GET lists the secret paths visible to the machine, and the
 * three-segment GET reads one secret or its fields.
 */
private fun Route.registerSecretRoutes(appServices: AppServices) {
    get {
        // A listing names no secret, so it is authenticated as "secrets.list" with an empty
        // argument list.
        val auth = appServices.requestAuthenticator.authenticate(call, "secrets.list", emptyList())
        when (auth) {
            is RequestAuthenticator.AuthResult.Failed -> {
                call.respond(HttpStatusCode.Unauthorized, MachineError(auth.reason))
            }
            is RequestAuthenticator.AuthResult.Ok -> {
                val clientAddress = ClientAddressResolver.resolveClientAddress(call)
                // Here last-seen is written before the listing is built, and runCatching drops any
                // exception, so a failed write still yields a 200 listing.
                runCatching {
                    appServices.machineRepository.updateLastSeen(
                        auth.machine.id,
                        System.currentTimeMillis(),
                        clientAddress,
                    )
                }
                // The listing is scoped by the authenticated machine, the resolved client address
                // and the channel's wire name.
                call.respond(
                    HttpStatusCode.OK,
                    MachineSecretsView(
                        secrets = appServices.projectPathLister
                            .listPaths(auth.machine, clientAddress, auth.channel.wireName),
                    ),
                )
            }
        }
    }
    get("/{project}/{env}/{name}") {
        // orEmpty turns an absent parameter into "", so the values passed to the authenticator and
        // the lookup are never null.
        val project = call.parameters["project"].orEmpty()
        val env = call.parameters["env"].orEmpty()
        val name = call.parameters["name"].orEmpty()
        // A blank field counts as absent: "?field=%20" trims to "" and becomes null, so
        // listOfNotNull authenticates [project, env, name]; "?field=user" adds a fourth argument
        // "user".
        val field = call.request.queryParameters["field"]?.trim()?.takeIf { it.isNotBlank() }
        val auth = appServices.requestAuthenticator
            .authenticate(call, "secret.read", listOfNotNull(project, env, name, field))
        when (auth) {
            is RequestAuthenticator.AuthResult.Failed -> {
                call.respond(HttpStatusCode.Unauthorized, MachineError(auth.reason))
            }
            is RequestAuthenticator.AuthResult.Ok -> {
                val clientAddress = ClientAddressResolver.resolveClientAddress(call)
                // The lookup gets the optional field; a non-null field can yield FoundFields or
                // FieldNotFound.
                val result = appServices.machineSecretLookup.lookup(
                    auth.machine,
                    project,
                    env,
                    name,
                    clientAddress,
                    auth.channel.wireName,
                    field,
                )
                // Record the access; a failure here does not fail the request.
                runCatching {
                    // This runs after the lookup whatever its result, so a Forbidden or NotFound
                    // request still updates last-seen.
                    appServices.machineRepository.updateLastSeen(
                        auth.machine.id,
                        System.currentTimeMillis(),
                        clientAddress,
                    )
                }
                // Results map to statuses: a value or fields give 200, a missing grant gives 403,
                // a missing project, environment, secret or field gives 404, and a decryption
                // failure gives 500.
                when (result) {
                    is MachineSecretLookup.LookupResult.Found ->
                        call.respond(
                            HttpStatusCode.OK,
                            MachineSecretView(result.name, result.value, result.type, result.version),
                        )
                    is MachineSecretLookup.LookupResult.FoundFields ->
                        call.respond(
                            HttpStatusCode.OK,
                            MachineStructuredView(
                                name = result.name,
                                fields = result.fields.map {
                                    // Each field keeps its own name, value and type.
                                    MachineFieldView(it.name, it.value, it.type)
                                },
                            ),
                        )
                    // This 403 names only project and environment, not the secret.
                    MachineSecretLookup.LookupResult.Forbidden ->
                        call.respond(
                            HttpStatusCode.Forbidden,
                            MachineError("this machine has no grant for $project/$env"),
                        )
                    // A 404 names the level that was missing, so a client can tell a wrong project
                    // from a wrong environment or secret name.
                    MachineSecretLookup.LookupResult.ProjectNotFound ->
                        call.respond(HttpStatusCode.NotFound, MachineError("no such project '$project'"))
                    MachineSecretLookup.LookupResult.EnvironmentNotFound ->
                        call.respond(
                            HttpStatusCode.NotFound,
                            MachineError("no such environment '$env' in project '$project'"),
                        )
                    MachineSecretLookup.LookupResult.NotFound ->
                        call.respond(HttpStatusCode.NotFound, MachineError("no such secret '$name' in $project/$env"))
                    MachineSecretLookup.LookupResult.FieldNotFound ->
                        call.respond(HttpStatusCode.NotFound, MachineError("no such field '$field' on '$name'"))
                    // No detail goes back beyond a fixed message.
                    MachineSecretLookup.LookupResult.DecryptFailed ->
                        call.respond(
                            HttpStatusCode.InternalServerError,
                            MachineError("secret decryption failed"),
                        )
                }
            }
        }
    }
}

/**
 * Combines the /secrets subtree with a /projects listing; every route here depends on the
 * machine's own authentication rather than a user principal.
 */
private fun Route.registerMachineRoutes(appServices: AppServices) {
    route("/secrets") { registerSecretRoutes(appServices) }
    get("/projects") {
        // Authenticated as "projects.list" with no arguments, like the secrets listing.
        val auth = appServices.requestAuthenticator.authenticate(call, "projects.list", emptyList())
        when (auth) {
            is RequestAuthenticator.AuthResult.Failed ->
                call.respond(HttpStatusCode.Unauthorized, MachineError(auth.reason))
            is RequestAuthenticator.AuthResult.Ok -> {
                val clientAddress = ClientAddressResolver.resolveClientAddress(call)
                // Last-seen is written best-effort before listing, as in the secrets listing.
                runCatching {
                    appServices.machineRepository.updateLastSeen(
                        auth.machine.id,
                        System.currentTimeMillis(),
                        clientAddress,
                    )
                }
                // Each entry becomes a view holding the project and its categories, scoped by
                // machine, address and channel.
                call.respond(
                    HttpStatusCode.OK,
                    MachineProjectsView(
                        projects = appServices.projectCategoryLister
                            .listEntries(auth.machine, clientAddress, auth.channel.wireName)
                            .map { MachineProjectView(it.project, it.categories) },
                    ),
                )
            }
        }
    }
}

/** The admin API, mounted under /v1/machines; ApiRoutes calls it as `registerRoutes(route, services)`. */
fun registerRoutes(route: Route, appServices: AppServices) {
    route.route("/v1/machines") {
        installEndpoints(appServices)
    }
}

/**
 * Reads the clock once, so the expired flag reflects the moment the view is built. The fingerprint
 * is derived from the public key, not stored.
 */
private fun Machine.toView(): MachineView {
    val now = System.currentTimeMillis()
    return MachineView(
        id = id.toString(),
        name = name,
        fingerprint = fingerprint(publicKey),
        kind = kind,
        approved = isApproved,
        enabled = isEnabled,
        lastSeenAt = lastSeenAt,
        createdAt = createdAt,
        expiresAt = expiresAt,
        expired = isExpiredAt(now),
    )
}

private fun Route.installEndpoints(appServices: AppServices) {
    // List registered machines (read)
    get {
        // Listing needs READ on MACHINE; when requireCapability gives null, the handler returns
        // without this code sending anything.
        val principal = appServices.principalResolver
            .requireCapability(call, CapabilitySurface.MACHINE, CapabilityVerb.READ)
            ?: return@get
        // The query is trimmed and lowercased, and blank becomes null, which turns off text
        // matching; "?q= Build " searches for "build".
        val query = call.request.queryParameters["q"]?.trim()?.lowercase()?.ifBlank { null }
        // Unknown values fall through to the else branch below, so "?filter=xyz" behaves like the
        // default.
        val filter = call.request.queryParameters["filter"] ?: "default"
        val now = System.currentTimeMillis()
        // The repository returns every machine and filtering happens in memory. "disabled"
        // excludes expired machines, so a machine that is both disabled and expired shows only
        // under "expired" or "all". The text match tests the lowercased name or the fingerprint.
        val machines = appServices.machineRepository.findAll()
            .filter { machine ->
                when (filter) {
                    "expired" -> machine.isExpiredAt(now)
                    "disabled" -> !machine.isEnabled && !machine.isExpiredAt(now)
                    "all" -> true
                    // "default" and any unknown filter: enabled, unexpired machines.
                    else -> machine.isEnabled && !machine.isExpiredAt(now)
                }
            }
            .filter { machine ->
                query == null ||
                    machine.name.lowercase().contains(query) ||
                    fingerprint(machine.publicKey).contains(query)
            }
            .map { it.toView() }
        // The list goes back in repository order; the shown filters do not sort.
        call.respond(HttpStatusCode.OK, MachineListView(machines = machines))
    }

    // Create token
    post("/tokens", CreateTokenHandler(appServices))

    // List tokens
    get("/tokens", ListPendingTokensHandler(appServices))

    // Token code
    get("/tokens/{id}/code", TokenCodeHandler(appServices))

    // Delete token
    delete("/tokens/{id}", DeleteTokenHandler(appServices))

    // Delete machine
    delete("/{id}", DeleteMachineRoute(appServices))

    // Approve machine
    post("/{id}/approve", ApproveMachineRoute(appServices))

    // Disable machine
    post("/{id}/disable", DisableMachineRoute(appServices))

    // Enable machine
    post("/{id}/enable", EnableMachineHandler(appServices))

    // Rename machine (write)
    post("/{id}/rename") {
        // Rename needs WRITE, not READ; a null principal stops the handler here.
        val principal = appServices.principalResolver
            .requireCapability(call, CapabilitySurface.MACHINE, CapabilityVerb.WRITE)
            ?: return@post
        // UUID.fromString throws on a malformed or absent id; runCatching turns that into null and
        // a 400 response.
        val machineId = runCatching { UUID.fromString(call.parameters["id"]) }.getOrNull()
        if (machineId == null) {
            call.respond(HttpStatusCode.BadRequest, ApiError("Invalid id"))
            return@post
        }
        // A body that cannot be deserialized into RenameMachineRequest becomes null and a 400,
        // before the renamer is reached.
        val req = runCatching { call.receive<RenameMachineRequest>() }.getOrNull()
        if (req == null) {
            call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
            return@post
        }
        // The principal becomes the audit actor, and the client IP is passed along with it, so the
        // renamer can record who renamed the machine.
        val result = appServices.machineRenamer.rename(
            id = machineId,
            name = req.name,
            actor = principal.toAuditActor(),
            clientIp = ClientAddressResolver.resolveClientAddress(call),
        )
        // Renamed answers 204 with no body, a missing machine 404, and Invalid 400 with the
        // renamer's own reason text.
        when (result) {
            MachineRenamer.RenameResult.Renamed -> call.respond(HttpStatusCode.NoContent)
            MachineRenamer.RenameResult.NotFound -> call.respond(HttpStatusCode.NotFound, ApiError("No such machine"))
            is MachineRenamer.RenameResult.Invalid -> call.respond(HttpStatusCode.BadRequest, ApiError(result.reason))
        }
    }

    // Bootstrap registration
    post("/bootstrap/register", RegisterHandler(appServices))
}
