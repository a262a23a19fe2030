/*
 * Serves the /v1/security HTTP API for reading and changing machine security settings and for
 * adding or removing machine IP allowlist entries. Each handler first asks the principal resolver
 * for a capability on the SECURITY surface and returns early when that yields null. A write goes
 * to the settings store or the allowlist first, and an audit record is then written inside an
 * Exposed transaction block. GET and the add and delete handlers answer with a fresh snapshot
 * built by loadSecurityView. The SecurityRoutes object only forwards to the top-level mount
 * function.
 */
package com.brinoza.burrow.platform.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import com.brinoza.security.ip.CidrBlock
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Builds the snapshot that GET and the add and delete handlers return: the current settings, every
 * allowlist entry, and the recent machine IPs.
 */
private fun loadSecurityView(services: AppServices): SecurityView {
    val settings = services.settingsStore.settings
    val allowed = services.machineIpAllowlist.list().map {
        AllowedIpView(id = it.id, cidr = it.cidr, label = it.label, addedAt = it.addedAt)
    }
    // Machines without a last-seen IP are skipped, and repeated addresses collapse to one before
    // sorting.
    val recent = services.machineRepository.findAll().mapNotNull { it.lastSeenIp }.distinct().sorted()
    return SecurityView(
        requireMachineApproval = settings.requireMachineApproval,
        machineTokenTtlMinutes = settings.machineTokenTtlMinutes,
        machineIpAllowlistEnabled = settings.machineIpAllowlistEnabled,
        allowedIps = allowed,
        recentMachineIps = recent,
    )
}

object SecurityRoutes {
    /**
     * The fully qualified name is needed here, because an unqualified mount inside this object
     * would resolve to this member and call itself.
     */
    fun mount(parent: Route, services: AppServices) = com.brinoza.burrow.platform.http.mount(parent, services)
}

fun mount(parent: Route, services: AppServices) {
    parent.route("/v1/security") {
        get {
            services.principalResolver.requireCapability(call, BurrowSurface.SECURITY, Verb.READ) ?: return@get
            call.respond(HttpStatusCode.OK, loadSecurityView(services))
        }

        put {
            val principal = services.principalResolver.requireCapability(call, BurrowSurface.SECURITY, Verb.WRITE) ?: return@put
            val req = runCatching { call.receive<UpdateSecurityRequest>() }.getOrElse {
                call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request")); return@put
            }
            // The bound is in minutes: 30 * 24 * 60 = 43200, so 1..43200 spans one minute to 30
            // days, and a value of 0 or 43201 gets a 400.
            if (req.machineTokenTtlMinutes !in 1..(30 * 24 * 60)) {
                call.respond(HttpStatusCode.BadRequest, ApiError("Invitation expiry must be between 1 minute and 30 days.")); return@put
            }
            val current = services.settingsStore.settings
            // A null allowlist flag in the request keeps the stored value. Approval and TTL are
            // always taken from the request.
            val nextAllowlistFlag = req.machineIpAllowlistEnabled ?: current.machineIpAllowlistEnabled
            // Counted here only for the SetMachineIpAllowlist audit event below.
            val ipListSize = services.machineIpAllowlist.list().size
            transaction {
                services.settingsStore.saveSettings(
                    current.copy(
                        requireMachineApproval = req.requireMachineApproval,
                        machineTokenTtlMinutes = req.machineTokenTtlMinutes,
                        machineIpAllowlistEnabled = nextAllowlistFlag,
                    )
                )
                services.auditLog.record(
                    principal.toAuditActor(),
                    AuditEvent.ChangeSecuritySettings(req.requireMachineApproval, req.machineTokenTtlMinutes),
                    ip = ClientAddressResolver.resolveClientAddress(call),
                )
                // A second audit event is written only when the flag actually flips, for example
                // false to true. Resending the stored value logs only the settings event.
                if (nextAllowlistFlag != current.machineIpAllowlistEnabled) {
                    services.auditLog.record(
                        principal.toAuditActor(),
                        AuditEvent.SetMachineIpAllowlist(nextAllowlistFlag, ipListSize),
                        ip = ClientAddressResolver.resolveClientAddress(call),
                    )
                }
            }
            call.respond(HttpStatusCode.NoContent)
        }

        post("/allowed-ips") {
            val principal = services.principalResolver.requireCapability(call, BurrowSurface.SECURITY, Verb.WRITE) ?: return@post
            val req = runCatching { call.receive<AddAllowedIpRequest>() }.getOrElse {
                call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request")); return@post
            }
            // A null result means the input could not be parsed. The error message echoes at most
            // 64 characters of the trimmed input.
            val parsed = CidrBlock.parse(req.cidr)
            if (parsed == null) {
                call.respond(HttpStatusCode.BadRequest, ApiError("\"${req.cidr.trim().take(64)}\" is not an IP address or CIDR block.")); return@post
            }
            // A missing label counts as length 0, and labels over 80 characters are rejected.
            if ((req.label?.length ?: 0) > 80) {
                call.respond(HttpStatusCode.BadRequest, ApiError("Label is too long.")); return@post
            }
            // The normalized parsed.cidr is stored rather than the raw request text, and a null
            // result is answered with 409 Conflict.
            val entry = services.machineIpAllowlist.add(
                parsed.cidr,
                req.label,
                System.currentTimeMillis(),
                principal.accountId,
            )
            if (entry == null) {
                call.respond(HttpStatusCode.Conflict, ApiError("${parsed.cidr} is already allowed.")); return@post
            }
            transaction {
                services.auditLog.record(
                    principal.toAuditActor(),
                    AuditEvent.AddAllowedIp(entry.cidr, entry.label),
                    ip = ClientAddressResolver.resolveClientAddress(call),
                )
            }
            call.respond(HttpStatusCode.OK, loadSecurityView(services))
        }

        delete("/allowed-ips/{id}") {
            val principal = services.principalResolver.requireCapability(call, BurrowSurface.SECURITY, Verb.DELETE) ?: return@delete
            val id = call.parameters["id"].orEmpty()
            // The entry is looked up before removal so that its CIDR is still known for the audit
            // record after remove succeeds.
            val found = services.machineIpAllowlist.list().firstOrNull { it.id == id }
            // Short-circuit: remove is only called for an id that list() returned, so when removed
            // is true, found is non-null and the found!! below holds.
            val removed = found != null && services.machineIpAllowlist.remove(id)
            if (!removed) {
                call.respond(HttpStatusCode.NotFound, ApiError("No such entry")); return@delete
            }
            transaction {
                services.auditLog.record(
                    principal.toAuditActor(),
                    AuditEvent.RemoveAllowedIp(found!!.cidr),
                    ip = ClientAddressResolver.resolveClientAddress(call),
                )
            }
            call.respond(HttpStatusCode.OK, loadSecurityView(services))
        }
    }
}
