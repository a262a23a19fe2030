package com.brinoza.burrow.update

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.deploy.signing.RequestSigner
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * The update surface. Surfaces the signed-update client over the API and
 * installs on demand.
 *
 * Trust is asymmetric: the **check** is [BurrowSurface.BURROW_CONFIG] **Read**,
 * but **applying** is [BurrowSurface.BURROW_CONFIG] **Write** — installing
 * replaces the binary and restarts the Burrow, and it only works on a managed jar.
 */
object UpdateRoutes {
    fun registerUpdateRoutes(route: Route, services: AppServices) = route.registerUpdateRoutes(services)
}

fun Route.registerUpdateRoutes(app: AppServices) {
    route("/update") {
        get("/notes") {
            // Notes need only Read and, unlike a manual status check, are never audited.
            app.principalResolver.requireCapability(call, BurrowSurface.BURROW_CONFIG, Verb.READ) ?: return@get
                val currentVersion = app.version
                val notes = app.updateClient.fetchReleaseNotes(currentVersion)
                call.respond(HttpStatusCode.OK, ReleaseNotesResponse(currentVersion, notes))
        }

        get("/status") {
            val principal = app.principalResolver.requireCapability(
                call, BurrowSurface.BURROW_CONFIG, Verb.READ,
            ) ?: return@get
            val current = app.version
            // Found does not imply an update: updateAvailable is false when the published version
            // is not newer than the running one.
            val response = when (val result = app.updateClient.checkLatest()) {
                is UpdateResult.Found -> UpdateStatusResponse(
                    current = current,
                    latest = result.release.version,
                    updateAvailable = VersionComparator.isNewer(result.release.version, current),
                    checked = true,
                    releaseNotes = result.release.releaseNotes,
                )
                UpdateResult.None -> UpdateStatusResponse(current, latest = null, updateAvailable = false, checked = true)
                // Unreachable is the only outcome with checked=false, letting a client tell
                // "couldn't ask" apart from "nothing published".
                UpdateResult.Unreachable -> UpdateStatusResponse(current, latest = null, updateAvailable = false, checked = false)
                UpdateResult.UnsupportedPlatform -> UpdateStatusResponse(
                    current, latest = null, updateAvailable = false,
                    checked = true, unsupportedPlatform = true,
                )
            }
            // Only a manual check (`manual=1`) is audited.
            if (call.request.queryParameters["manual"] == "1") {
                // latest is null here for every outcome except Found.
                app.auditLog.record(
                    principal.toAuditActor(),
                    AuditEvent.CheckUpdate(response.updateAvailable, response.latest),
                    ip = ClientAddressResolver.resolveClientAddress(call),
                )
            }
            call.respond(HttpStatusCode.OK, response)
        }

        // === Apply ===================================================================
        post("/apply") {
            val principal = app.principalResolver.requireCapability(
                call, BurrowSurface.BURROW_CONFIG, Verb.WRITE,
            ) ?: return@post

            // An unclaimed Burrow has nothing to update.
            // This check runs before the managed-jar check, so an unclaimed dev run gets the claim
            // message.
            if (app.accessStore.findIdentity() == null) {
                call.respond(HttpStatusCode.Conflict, ApiError("This Burrow isn't claimed yet."))
                return@post
            }
            // A dev run has no jar to overwrite.
            if (!app.isInstalled) {
                call.respond(
                    HttpStatusCode.Conflict,
                    ApiError("This instance isn't running from a managed jar; updates apply to deployed Burrows."),
                )
                return@post
            }

            // The release is fetched again here instead of reusing an earlier /status result, so
            // apply acts on whatever the update service reports at this moment.
            val release = when (val result = app.updateClient.checkLatest()) {
                is UpdateResult.Found -> result.release
                UpdateResult.None -> {
                    call.respond(HttpStatusCode.Conflict, ApiError("No release has been published to update to."))
                    return@post
                }
                UpdateResult.Unreachable -> {
                    call.respond(HttpStatusCode.BadGateway, ApiError("Couldn't reach the update service."))
                    return@post
                }
                UpdateResult.UnsupportedPlatform -> {
                    // Acting on an unsupported platform must fail clearly and never
                    // reach the download below — there is no artifact to take.
                    call.respond(
                        HttpStatusCode.Conflict,
                        ApiError("There is no Burrow build for this machine, so there is nothing to install."),
                    )
                    return@post
                }
            }

            // Integrity: the release signature AND the download's SHA-256 must both
            // hold before anything touches the jar.
            if (!app.signatureVerifier.verify(release)) {
                // The signature is checked before the version comparison, so an unsigned release
                // is refused with 502 even when it is not newer.
                call.respond(HttpStatusCode.BadGateway, ApiError("This release isn't signed by RatelKey; refusing to install it."))
                return@post
            }
            // Only a strictly newer version is installed; an equal version also gets 409, so
            // re-applying the running release is refused.
            if (!VersionComparator.isNewer(release.version, app.version)) {
                call.respond(HttpStatusCode.Conflict, ApiError("Already on ${app.version} or newer; not installing ${release.version}."))
                return@post
            }
            val artifact = app.updateClient.downloadArtifact(release.version, release.size)
                ?: run {
                    call.respond(HttpStatusCode.BadGateway, ApiError("Couldn't download the update."))
                    return@post
                }
            // The download is accepted only if its SHA-256 hex equals the release's checksum
            // string; any difference rejects it before the jar check.
            val digest = RequestSigner.sha256Hex(artifact)
            if (digest != release.checksum) {
                call.respond(HttpStatusCode.BadGateway, ApiError("Update failed its integrity check."))
                return@post
            }
            // Structurally a Burrow jar before it replaces ours.
            try {
                // A bad jar is reported by IllegalArgumentException; any other exception from
                // validate is not turned into a 502 here.
                app.jarUpdater.validateJar(artifact)
            } catch (e: IllegalArgumentException) {
                call.respond(HttpStatusCode.BadGateway, ApiError("Downloaded artifact isn't a valid Burrow jar."))
                return@post
            }

            // Audit before the response is sent: this same process is about to relaunch.
            app.auditLog.record(
                principal.toAuditActor(),
                AuditEvent.ApplyUpdate(fromVersion = app.version, toVersion = release.version),
                ip = ClientAddressResolver.resolveClientAddress(call),
            )

            // Acknowledge, then install and relaunch on a separate thread once the
            // response is out.
            call.respond(
                HttpStatusCode.OK,
                ApplyingResponse(
                    message = "Installing ${release.version}; the Burrow will restart.",
                    version = release.version,
                ),
            )
            // The caller already has its 200 at this point, so a failure inside install can no
            // longer reach the response.
            Thread {
                Thread.sleep(800) // let the response reach the workshop
                app.jarUpdater.apply(artifact, release.version)
            }.start()
        }
    }
}
