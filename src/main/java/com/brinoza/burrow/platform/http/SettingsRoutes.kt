/*
 * Serves reading and updating of stored settings under /v1/settings. Each handler first asks the
 * principal resolver for a capability on a surface and verb, and stops when that yields null.
 * Write handlers parse the body, answer 400 when parsing fails, then save a modified copy of the
 * current settings and record an audit event in one Exposed transaction before answering 204.
 */
package com.brinoza.burrow.platform.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import org.jetbrains.exposed.sql.transactions.transaction

object SettingsRoutes {
    /**
     * The fully qualified name is needed because an unqualified call inside this object would
     * resolve to this member and recurse forever.
     */
    fun register(route: Route, services: AppServices) = com.brinoza.burrow.platform.http.register(route, services)
}

fun register(route: Route, services: AppServices) {
    route.route("/v1/settings") {
        get {
            services.principalResolver.requireCapability(call, BurrowSurface.BURROW_CONFIG, Verb.READ) ?: return@get
            val settings = services.settingsStore.settings
            call.response.status(HttpStatusCode.OK)
            // Only the display name and auto-update flag are returned, so other stored fields such
            // as the time format stay out of this response.
            call.respond(SettingsView(settings.displayName, settings.autoUpdate))
        }
        put {
            val principal = services.principalResolver.requireCapability(call, BurrowSurface.BURROW_CONFIG, Verb.WRITE) ?: return@put
            // Any failure while receiving or deserializing becomes null, so a malformed body gets
            // a 400 instead of an exception.
            val request = runCatching { call.receive<UpdateSettingsRequest>() }.getOrNull()
            if (request == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiError("Invalid request"))
                return@put
            }
            // Trimmed and capped at 80 characters; a blank name is stored as null.
            val sanitizedDisplayName = request.displayName?.trim()?.take(80)?.takeIf { it.isNotBlank() }
            transaction {
                // Copying the current settings changes only these two fields, so fields like the
                // time format keep their stored values.
                services.settingsStore.saveSettings(
                    services.settingsStore.settings.copy(
                        displayName = sanitizedDisplayName,
                        autoUpdate = request.autoUpdate,
                    ),
                )
                // The audit event records only the new auto-update value, not the display name.
                services.auditLog.record(principal.toAuditActor(), AuditEvent.ChangeSettings(request.autoUpdate), ip = ClientAddressResolver.resolveClientAddress(call))
            }
            call.respond(HttpStatusCode.NoContent)
        }
        put("/time-format") {
            // This route checks the DISPLAY surface rather than BURROW_CONFIG, so a caller can
            // change the time format without config write rights.
            val principal = services.principalResolver.requireCapability(call, BurrowSurface.DISPLAY, Verb.WRITE) ?: return@put
            val request = runCatching { call.receive<UpdateTimeFormatRequest>() }.getOrNull()
            if (request == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiError("Invalid request"))
                return@put
            }
            // Matching is exact and case-sensitive, so "24h" passes but "24H" gets a 400.
            if (request.format !in timeFormats) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiError("Unknown time format."))
                return@put
            }
            transaction {
                services.settingsStore.saveSettings(services.settingsStore.settings.copy(timeFormat = request.format))
                services.auditLog.record(principal.toAuditActor(), AuditEvent.ChangeTimeFormat(request.format), ip = ClientAddressResolver.resolveClientAddress(call))
            }
            call.respond(HttpStatusCode.NoContent)
        }
    }
}

/**
 * These are the only time formats the handler will store.
 */
private val timeFormats = setOf("relative", "12h", "24h")
