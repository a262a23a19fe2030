/*
 * Exposes the backup endpoints under /v1/backups and builds the JSON views they return. Most
 * endpoints hand off to a handler object created fresh for each request, while the listing and
 * delete routes check the BACKUP capability inline. Both of those routes answer with backupsView,
 * which merges the stored config, the archives in the resolved directory, the scheduler's next due
 * time and the BackupConfig limits. restoreAvailable reports whether a single archive sits in the
 * restore staging folder, and toRestoreEvent turns restore progress into stream events.
 */
package com.brinoza.burrow.backups.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.backups.application.BackupArchive
import com.brinoza.burrow.backups.application.BackupRestorer
import com.brinoza.burrow.backups.application.RestoreStaging
import com.brinoza.burrow.backups.model.BackupConfig
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.sql.transactions.transaction

/** The forms ApiRoutes and the restore stream call. */
object BackupsRoutes {
    /**
     * With encodeDefaults off, properties still at their default values are left out of the
     * encoded JSON.
     */
    val json = Json { encodeDefaults = false }

    fun registerRoutes(route: Route, services: AppServices) = route.backupsRoutes(services)
}

/**
 * The when covers each Progress case. Only Rekeying carries done and total counts, and the other
 * phases send just the phase name.
 */
internal fun toRestoreEvent(progress: BackupRestorer.Progress): RestoreEvent = when (progress) {
    BackupRestorer.Progress.Extracting -> RestoreEvent("phase", "extracting")
    BackupRestorer.Progress.Loading -> RestoreEvent("phase", "loading")
    is BackupRestorer.Progress.Rekeying -> RestoreEvent("phase", "rekeying", progress.done, progress.total)
    BackupRestorer.Progress.Finishing -> RestoreEvent("phase", "finishing")
}

/** Backup config + Backup-&-Restore surface. */
fun Route.backupsRoutes(appServices: AppServices) {
    route("/v1/backups") {
        get {
            // A null result from requireCapability means the caller lacks BACKUP READ, and the
            // route returns without building a view.
            appServices.principalResolver.requireCapability(call, BurrowSurface.BACKUP, Verb.READ) ?: return@get
            call.respond(HttpStatusCode.OK, backupsView(appServices))
        }

        put { UpdateBackupsHandler(appServices).handle(this) }

        post("/passphrase") { DefaultSetPassphraseHandler(appServices).handle(this) }

        post("/test") { DefaultTestDirectoryHandler(appServices).handle(this) }

        post("/run") { with(BackupRunHandler(appServices)) { invoke() } }

        get("/restore") { with(RestoreAvailableHandler(appServices)) { invoke() } }

        post("/restore") { RestoreBackupRoute(appServices).run(this) }

        get("/{name}/download") { DownloadBackupRoute(appServices).run(this) }

        post("/{name}/verify") { VerifyBackupRoute(appServices).runWith(this) }

        delete("/{name}") {
            val principal = appServices.principalResolver.requireCapability(call, BurrowSurface.BACKUP, Verb.DELETE) ?: return@delete
            // The directory is resolved from the config as loaded on this request, so a delete
            // always targets the currently configured folder.
            val directory = appServices.backupStore.directoryFor(appServices.backupPolicyProvider.loadConfig().directory)
            // A missing name parameter becomes an empty string, and a null lookup result gives
            // 404.
            val backupFile = appServices.backupStore.findBackup(directory, call.parameters["name"] ?: "")
            if (backupFile == null) {
                call.respond(HttpStatusCode.NotFound, ApiError("No such backup"))
                return@delete
            }
            // File.delete reports failure as false rather than throwing, and the audit entry below
            // is written only after the file is actually gone.
            if (!backupFile.delete()) {
                call.respond(HttpStatusCode.InternalServerError, ApiError("Could not delete that backup."))
                return@delete
            }
            // The audit record is written inside an Exposed transaction because the audit log is
            // stored through the database.
            transaction {
                appServices.auditLog.record(
                    actor = principal.toAuditActor(),
                    event = AuditEvent.DeleteBackup(backupFile.name),
                    ip = ClientAddressResolver.resolveClientAddress(call),
                )
            }
            call.respond(HttpStatusCode.OK, backupsView(appServices))
        }
    }
}

/**
 * A restore is offered only when staging finds exactly one archive. None and Ambiguous both give
 * false, and Ambiguous also names the clashing files.
 */
internal fun restoreAvailable(appServices: AppServices): RestoreAvailableView =
    when (val staged = appServices.restoreStaging.find()) {
        RestoreStaging.RestoreMatch.None -> RestoreAvailableView(false)
        is RestoreStaging.RestoreMatch.Ambiguous -> RestoreAvailableView(
            false,
            error = "There is more than one backup in the restore folder (${staged.names.joinToString(", ")}). Leave exactly one.",
        )
        is RestoreStaging.RestoreMatch.One -> {
            // readHeader may return null, in which case available stays true but the timestamp and
            // version fields are null.
            val header = BackupArchive.readHeader(staged.file)
            RestoreAvailableView(
                true,
                staged.file.name,
                header?.takenAt,
                header?.burrowVersion,
                header?.pgMajor,
            )
        }
    }

internal fun backupsView(appServices: AppServices): BackupsView {
    val config = appServices.backupPolicyProvider.loadConfig()
    val directory = appServices.backupStore.directoryFor(config.directory)
    val files = appServices.backupStore.listBackups(directory)
    // The flag config.directory == null is true when no directory is configured. The total size is
    // the sum of the listed files, so archives of 100 and 250 bytes give 350.
    return BackupsView(
        config.enabled,
        config.intervalMinutes,
        config.keep,
        directory.absolutePath,
        config.directory == null,
        config.hasPassphrase,
        config.passphraseSetAt,
        config.lastRunAt,
        config.lastSuccessAt,
        config.lastError,
        appServices.backupScheduler.nextDue(),
        files.map { BackupFileView(it.name, it.takenAt, it.sizeBytes) },
        files.sumOf { it.sizeBytes },
        appServices.backupStore.freeSpace(directory),
        BackupConfig.MIN_INTERVAL_MINUTES,
        BackupConfig.WEEK_MINUTES,
        BackupConfig.MAX_KEEP,
    )
}
