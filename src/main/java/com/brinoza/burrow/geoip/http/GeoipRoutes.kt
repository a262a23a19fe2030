/*
 * Registers the authenticated /v1/geoip endpoints that read and change the GeoIP download setup:
 * storing or clearing MaxMind credentials, switching updates on or off, and forcing an update.
 * Each handler first checks a capability on BURROW_CONFIG with a verb matching its action, and
 * ends at once when requireCapability returns null. It then changes the licence store and the
 * scheduler, records an audit event inside an Exposed transaction, and answers with a freshly
 * built status. The scheduler is started from a database install time and stopped when updates are
 * disabled or credentials cleared.
 */
package com.brinoza.burrow.geoip.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.geoip.GeoIpUpdater
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * 24 × 60 × 60 × 1000 gives 86,400,000 milliseconds.
 */
internal val ONE_DAY_MILLIS: Long = 24L * 60 * 60 * 1000

/**
 * Thirty days is 2,592,000,000 ms, which is above Int's maximum of 2,147,483,647, so the Long type
 * of ONE_DAY_MILLIS keeps the product from overflowing.
 */
internal val THIRTY_DAYS_MILLIS: Long = 30L * ONE_DAY_MILLIS

object GeoipRoutes {
    /**
     * The fully qualified name points at the top-level function, because a bare call here would
     * resolve to this member and recurse forever.
     */
    fun registerEndpoints(route: Route, services: AppServices) =
        com.brinoza.burrow.geoip.http.registerEndpoints(route, services)

    fun getOneDayMillis(): Long = ONE_DAY_MILLIS
}

fun registerEndpoints(route: Route, app: AppServices) {
    route.route("/v1/geoip") {

        get {
            // Reading the status needs only READ and takes no body.
            app.principalResolver.requireCapability(call, BurrowSurface.BURROW_CONFIG, Verb.READ) ?: return@get
            call.respond(HttpStatusCode.OK, buildStatus(app))
        }

        post("/credentials") {
            val principal = app.principalResolver.requireCapability(call, BurrowSurface.BURROW_CONFIG, Verb.WRITE) ?: return@post
            // runCatching turns a missing or malformed JSON body into null, so the client gets a
            // 400 instead of an unhandled exception.
            val body = runCatching { call.receive<GeoipCredentialsRequest>() }.getOrNull()
            if (body == null) {
                call.respond(HttpStatusCode.BadRequest, ApiError("Expected an account id and a licence key"))
                return@post
            }
            // Trimming happens before every check, so an id of only spaces counts as empty.
            val accountId = body.accountId.trim()
            val licenseKey = body.licenseKey.trim()
            if (accountId.isEmpty() || licenseKey.isEmpty()) {
                call.respond(HttpStatusCode.BadRequest, ApiError("Both the account id and the licence key are required"))
                return@post
            }
            // The limits apply to the trimmed values: a 65-character account id or a 257-character
            // key is rejected.
            if (accountId.length > 64 || licenseKey.length > 256) {
                call.respond(HttpStatusCode.BadRequest, ApiError("That does not look like a MaxMind account id and licence key"))
                return@post
            }
            // The key is stored only after all checks pass, and storing it changes neither the
            // enabled flag nor the scheduler.
            app.geoipLicenceStore.storeLicenceKey(accountId, licenseKey)
            transaction {
                // The audit event carries the account id but not the licence key.
                app.auditLog.record(principal.toAuditActor(), AuditEvent.ConfigureGeoip(accountId), ip = ClientAddressResolver.resolveClientAddress(call))
            }
            call.respond(HttpStatusCode.OK, buildStatus(app))
        }

        delete("/credentials") {
            val principal = app.principalResolver.requireCapability(call, BurrowSurface.BURROW_CONFIG, Verb.DELETE) ?: return@delete
            // Clearing also disables updates, removes installed databases and stops the scheduler,
            // so the status built afterwards shows configured and enabled as false and no
            // databases.
            app.geoipLicenceStore.clearLicenceKey()
            app.geoipLicenceStore.setEnabled(false)
            app.geoipLicenceStore.clearDatabases()
            app.geoipScheduler.stop()
            transaction {
                app.auditLog.record(principal.toAuditActor(), AuditEvent.ClearGeoip, ip = ClientAddressResolver.resolveClientAddress(call))
            }
            call.respond(HttpStatusCode.OK, buildStatus(app))
        }

        post("/enabled") {
            val principal = app.principalResolver.requireCapability(call, BurrowSurface.BURROW_CONFIG, Verb.WRITE) ?: return@post
            val body = runCatching { call.receive<GeoipEnabledRequest>() }.getOrNull()
            if (body == null) {
                call.respond(HttpStatusCode.BadRequest, ApiError("Expected enabled"))
                return@post
            }
            val config = app.geoipLicenceStore.loadSettings()
            // Only enabling needs a stored key; disabling is accepted even when none is
            // configured.
            if (body.enabled && !config.hasLicenseKey) {
                call.respond(HttpStatusCode.BadRequest, ApiError("Add a MaxMind account id and licence key first"))
                return@post
            }
            app.geoipLicenceStore.setEnabled(body.enabled)
            if (body.enabled) {
                // The scheduler restarts only if at least one database is installed, using the
                // newest installedAt as its reference. With none installed, enabling leaves
                // active false in the status.
                val latest = app.geoipLicenceStore.listDatabases().maxOfOrNull { it.installedAt }
                if (latest != null) app.geoipScheduler.start(latest)
            } else {
                app.geoipScheduler.stop()
            }
            transaction {
                app.auditLog.record(principal.toAuditActor(), AuditEvent.SetGeoipEnabled(body.enabled), ip = ClientAddressResolver.resolveClientAddress(call))
            }
            call.respond(HttpStatusCode.OK, buildStatus(app))
        }

        // Force an update check now.
        post("/refresh") {
            val principal = app.principalResolver.requireCapability(call, BurrowSurface.BURROW_CONFIG, Verb.WRITE) ?: return@post
            // The update runs on the IO dispatcher rather than on the request's own context, and
            // this request waits for its result.
            val result = withContext(Dispatchers.IO) { app.geoIpUpdater.update(force = true) }
            // An install while enabled starts the daily update from it (the newest installedAt), as
            // enabling does.
            if (result is GeoIpUpdater.UpdateResult.Installed && app.geoipLicenceStore.loadSettings().enabled) {
                // result.at becomes the scheduler's reference time, so the next daily update is
                // counted from this install.
                app.geoipScheduler.start(result.at)
            }
            transaction {
                // A refresh is audited whatever its outcome, with a flag that is true only when
                // something was installed.
                app.auditLog.record(principal.toAuditActor(), AuditEvent.RefreshGeoip(result is GeoIpUpdater.UpdateResult.Installed), ip = ClientAddressResolver.resolveClientAddress(call))
            }
            // Unlike the other handlers, refresh answers with a GeoipRefreshResult rather than the
            // status view, and a Failed update maps to 502 Bad Gateway with its reason.
            when (result) {
                is GeoIpUpdater.UpdateResult.Installed ->
                    call.respond(HttpStatusCode.OK, GeoipRefreshResult(true, "Updated ${result.editions.joinToString(", ")}."))
                is GeoIpUpdater.UpdateResult.UpToDate ->
                    call.respond(HttpStatusCode.OK, GeoipRefreshResult(true, "Already up to date."))
                is GeoIpUpdater.UpdateResult.Failed ->
                    call.respond(HttpStatusCode.BadGateway, GeoipRefreshResult(false, result.reason))
            }
        }
    }
}

/**
 * Each handler rebuilds this after its change, so the response shows the new state. The licence
 * key is exposed only as configured, and databases are sorted by edition.
 */
private fun buildStatus(app: AppServices): GeoipStatusView {
    val config = app.geoipLicenceStore.loadSettings()
    val databases = app.geoipLicenceStore.listDatabases()
        .sortedBy { it.edition }
        .map { GeoipDatabaseView(it.edition, it.sizeBytes, it.installedAt) }
    return GeoipStatusView(
        enabled = config.enabled,
        accountId = config.accountId,
        configured = config.hasLicenseKey,
        active = app.geoipScheduler.isRunning,
        lastCheckedAt = config.lastCheckedAt,
        lastUpdatedAt = config.lastUpdatedAt,
        lastError = config.lastError,
        databases = databases,
    )
}
