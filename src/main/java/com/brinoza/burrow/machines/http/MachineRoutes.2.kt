package com.brinoza.burrow.machines.http

import com.brinoza.burrow.access.auth.toAuditEvent
import com.brinoza.burrow.machines.access.Machine
import com.brinoza.burrow.machines.catalog.MachineRenamer
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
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

fun Route.registerRoutes(appServices: AppServices) {
    route("/v1/machines") {
        installEndpoints(appServices)
    }
}

private fun Machine.toView(): MachineView {
    // Expiry is read against this call's own clock, so expired may differ from the list filter's
    // timestamp by a few milliseconds.
    val now = System.currentTimeMillis()
    return MachineView(
        id = id.toString(),
        name = name,
        fingerprint = BurrowLinks.fingerprint(publicKey),
        kind = kind,
        approved = isApproved,
        enabled = isEnabled,
        lastSeen = lastSeenAt,
        createdAt = createdAt,
        expiresAt = expiresAt,
        expired = isExpiredAt(now),
    )
}

private fun Route.installEndpoints(appServices: AppServices) {
    // List registered machines (read)
    get {
        // A null principal ends the handler without this code sending any response.
        val principal = appServices.principalResolver
            .requireCapability(call, CapabilitySurface.MACHINE, CapabilityVerb.READ)
            ?: return@get
        // A missing or whitespace-only q becomes null, which turns the search filter off;
        // otherwise matching is on the trimmed, lowercased text.
        val query = call.request.queryParameters["q"]?.trim()?.lowercase()?.ifBlank { null }
        val filter = call.request.queryParameters["filter"] ?: "default"
        // One timestamp serves every filter check, so a machine near its expiry cannot land in two
        // buckets, or none, within one listing.
        val now = System.currentTimeMillis()
        val machines = appServices.machineRepository.all()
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
                    BurrowLinks.fingerprint(machine.publicKey).contains(query)
            }
            .map { it.toView() }
        call.respond(HttpStatusCode.OK, MachineListView(machines = machines))
    }

    // Create token
    post("/tokens", CreateTokenHandler(appServices))

    // List tokens
    get("/tokens", ListPendingTokensHandler(appServices))

    // Token code
    get("/tokens/{id}/code", CreateTokenHandler2(appServices))

    // Delete token
    delete("/tokens/{id}", DeleteTokenHandler(appServices))

    // Delete machine
    delete("/{id}", DeleteMachineRoute(appServices))

    // Approve machine
    post("/{id}/approve", UpdateMachineRoute(appServices))

    // Disable machine
    post("/{id}/disable", ResetMachineRoute(appServices))

    // Enable machine
    post("/{id}/enable", DeleteMachineHandler(appServices))

    // Rename machine (write)
    post("/{id}/rename") {
        val principal = appServices.principalResolver
            .requireCapability(call, CapabilitySurface.MACHINE, CapabilityVerb.WRITE)
            ?: return@post
        // A missing id and a malformed UUID both become null and get the same 400.
        val machineId = runCatching { UUID.fromString(call.parameters["id"]) }.getOrNull()
        if (machineId == null) {
            call.respond(HttpStatusCode.BadRequest, ApiError("Invalid id"))
            return@post
        }
        // Any failure to read or bind the body is turned into a 400 instead of escaping the
        // handler.
        val req = runCatching { call.receive<RenameMachineRequest>() }.getOrNull()
        if (req == null) {
            call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
            return@post
        }
        val result = appServices.machineRenamer.rename(
            id = machineId,
            newName = req.name,
            actor = principal.toAuditEvent(),
            clientAddress = ClientAddressResolver.resolveClientAddress(call),
        )
        // The when covers every RenameResult; an Invalid result's reason is passed straight to the
        // client.
        when (result) {
            MachineRenamer.RenameResult.Renamed -> call.respond(HttpStatusCode.NoContent)
            MachineRenamer.RenameResult.NotFound -> call.respond(HttpStatusCode.NotFound, ApiError("No such machine"))
            is MachineRenamer.RenameResult.Invalid -> call.respond(HttpStatusCode.BadRequest, ApiError(result.reason))
        }
    }

    // Bootstrap registration
    post("/bootstrap/register", RegisterHandler(appServices))
}
