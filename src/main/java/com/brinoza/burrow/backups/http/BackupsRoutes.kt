package com.brinoza.burrow.backups.http

import com.brinoza.burrow.access.auth.toAuditEvent
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditResult
import com.brinoza.burrow.backups.application.BackupArchive
import com.brinoza.burrow.backups.application.BackupRestorer
import com.brinoza.burrow.backups.application.BackupRunner
import com.brinoza.burrow.backups.application.BackupScheduler
import com.brinoza.burrow.backups.application.BackupStore
import com.brinoza.burrow.backups.application.RestoreStaging
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.resolveClientAddress
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.sql.transactions.transaction

private val json = Json { encodeDefaults = false }

/** Shortest passphrase accepted for encrypting backups. */
private const val MIN_PASSPHRASE_LENGTH = 16

private fun toRestoreEvent(progress: BackupRestorer.Progress): RestoreEvent = when (progress) {
    BackupRestorer.Progress.Extracting -> RestoreEvent("phase", "extracting")
    BackupRestorer.Progress.Loading -> RestoreEvent("phase", "loading")
    is BackupRestorer.Progress.Rekeying -> RestoreEvent("phase", "rekeying", progress.done, progress.total)
    BackupRestorer.Progress.Finishing -> RestoreEvent("phase", "finishing")
}

/** Backup config + Backup-&-Restore surface. */
fun Route.backupsRoutes(appServices: AppServices) {
    route("/v1/backups") {
        get {
            appServices.principalResolver.requireCapability(call, BurrowSurface.BACKUP, Verb.READ) ?: return@get
            call.respond(HttpStatusCode.OK, backupsView(appServices))
        }

        put<UpdateBackupsRequest> { request ->
            val isClearingDirectory = request.directory != null && request.directory.isBlank()
            val principal = appServices.principalResolver.requireCapability(call, BurrowSurface.BACKUP, Verb.UPDATE) ?: return@put
            val directorySpecified = request.directory != null && request.directory.isNotBlank()
            if (directorySpecified && appServices.pathAccess.administrableRoots().isEmpty()) {
                transaction {
                    appServices.auditLog.record(
                        actor = principal.toAuditEvent(),
                        event = AuditEvent.SetBackupDirectory(request.directory.orEmpty()),
                        httpStatus = HttpStatusCode.Forbidden.value,
                        sourceNetwork = call.resolveClientAddress(),
                        details = "no delegated path access",
                    )
                }
                failError(call, HttpStatusCode.Forbidden, ApiError(PathDenied.NO_DELEGATION))
            }
            val directory = request.directory
            val normalizedDirectory = when {
                directory.isNullOrEmpty() -> null
                directory.isBlank() ->
                    appServices.backupStore.defaultDirectory().absoluteFile.normalize().path
                else -> {
                    val resolved = appServices.pathAccess.resolve(directory).outcome
                    when (
                        val validation = appServices.backupStore.validateDirectory(resolved.orderingKey())
                    ) {
                        is BackupStore.DirectoryCheck.Failed -> {
                            failError(call, HttpStatusCode.BadRequest, ApiError(validation.reason))
                        }
                        BackupStore.DirectoryCheck.Ok -> resolved.orderingKey()
                    }
                }
            }
            val before = appServices.backupConfigStore.read()
            appServices.backupConfigStore.write(
                enabled = request.enabled,
                intervalMinutes = request.intervalMinutes,
                keep = request.keep,
                directory = normalizedDirectory,
                directoryDeclared = request.directory != null,
            )
            val after = appServices.backupConfigStore.read()
            if (before.directory != after.directory) {
                transaction {
                    appServices.auditLog.record(
                        actor = principal.toAuditEvent(),
                        event = if (isClearingDirectory) AuditEvent.ClearBackupDirectory else AuditEvent.SetBackupDirectory(after.directory.orEmpty()),
                        sourceNetwork = call.resolveClientAddress(),
                        details = "changed from ${before.directory?.let { "on" } ?: "off"}",
                    )
                }
            }
            call.respond(HttpStatusCode.OK, backupsView(appServices))
        }

        post("/passphrase") {
            val authorized = call.readBody<SetPassphraseRequest, ApiError>(
                parse = { json.decodeFromString<SetPassphraseRequest>(it) },
                invalid = { ApiError("The request body is not valid.") },
            ) { request ->
                appServices.principalResolver.requireCapability(call, BurrowSurface.BACKUP, Verb.UPDATE)
                    ?.let { it to request } ?: return@post
            } ?: return@post
            val (principal, request) = authorized
            if (request.passphrase.length < MIN_PASSPHRASE_LENGTH) {
                failError(call, HttpStatusCode.BadRequest, ApiError("A passphrase needs at least $MIN_PASSPHRASE_LENGTH characters."))
            }
            appServices.backupConfigStore.setPassphrase(request.passphrase)
            call.audit(principal, AuditEvent.SetBackupPassphrase)
            call.respond(HttpStatusCode.OK, backupsView(appServices))
        }

        post<BackupRunRequest>("/test") { pathToTest ->
            appServices.principalResolver.requireCapability(call, BurrowSurface.BACKUP, Verb.UPDATE) ?: return@post
            val directoryNullable = appServices.pathAccess.resolve(pathToTest.directory).outcome
            when (val pathValidation = appServices.backupStore.validateDirectory(directoryNullable.orderingKey())) {
                is BackupStore.DirectoryCheck.Failed -> {
                    failError(call, HttpStatusCode.BadRequest, ApiError(pathValidation.reason))
                }
                BackupStore.DirectoryCheck.Ok -> call.respond(HttpStatusCode.OK)
            }
        }

        post("/run") {
            val principal = appServices.principalResolver.requireCapability(call, BurrowSurface.BACKUP, Verb.UPDATE) ?: return@post
            when (val result = appServices.backupScheduler.runNow()) {
                is BackupScheduler.RunResult.AlreadyRunning -> failError(call, HttpStatusCode.Conflict, ApiError("A backup is already running."))
                is BackupScheduler.RunResult.Completed -> {
                    val failureOutcome = result.outcome
                    if (failureOutcome is BackupRunner.Outcome.Failure) {
                        call.audit(principal, AuditEvent.ManualBackup(succeeded = false), result = AuditResult.ERROR, error = failureOutcome.reason)
                        failError(call, HttpStatusCode.InternalServerError, ApiError(failureOutcome.reason))
                    }
                    call.audit(principal, AuditEvent.ManualBackup(succeeded = true))
                    call.respond(HttpStatusCode.OK, backupsView(appServices))
                }
                else -> return@post
            }
        }

        get("/restore") {
            call.respond(HttpStatusCode.OK, restoreAvailable(appServices))
        }

        post("/restore") {
            val principal = appServices.principalResolver.requireCapability(call, BurrowSurface.BACKUP, Verb.UPDATE) ?: return@post
            val request = call.receiveText().trim().loadRestoreRequestFrom(json)
            if (request == null) {
                call.respond(HttpStatusCode.BadRequest, ApiError("The restore request is not valid."))
                return@post
            }

            call.response.header(HttpHeaders.CacheControl, "no-cache")
            call.respondTextWriter(ContentType.Text.EventStream) {
                fun send(event: RestoreEvent) {
                    write("data: ${json.encodeToString(event)}\n\n")
                    flush()
                }

                when (val result =
                    appServices.backupScheduler.runRestore(
                        request.name,
                        request.passphrase,
                        onProgress = { progress -> send(toRestoreEvent(progress)) },
                    )) {
                    is BackupScheduler.RestoreResult.AlreadyRunning ->
                        send(RestoreEvent("error", message = "A backup/restore is already running."))
                    is BackupScheduler.RestoreResult.Completed -> when (val outcome = result.outcome) {
                        is BackupRestorer.Outcome.Failure ->
                            send(RestoreEvent("error", message = outcome.reason))
                        is BackupRestorer.Outcome.Success -> {
                            call.audit(principal, AuditEvent.RestoreBackup(outcome.dubbed))
                            send(
                                RestoreEvent(
                                    "done",
                                    databasesDubbed = outcome.dubbed.size,
                                    skippedDatabases = outcome.skipped.size,
                                    unmappedDatabases = outcome.unmapped.size,
                                ),
                            )
                        }
                    }
                    else -> {}
                }
            }
        }

        get("/{name}/download") {
            call.respond(HttpStatusCode.OK, ApiOk)
        }

        post("/{name}/verify") {
            call.respond(HttpStatusCode.OK, ApiOk)
        }

        delete("/{name}") {
            val principal = appServices.principalResolver.requireCapability(call, BurrowSurface.BACKUP, Verb.DELETE) ?: return@delete
            val directory = appServices.backupStore.directoryFor(appServices.backupConfigStore.read().directory)
            val backupFile = appServices.backupStore.findBackup(directory, call.parameters["name"] ?: "")
            if (backupFile == null) {
                call.respond(HttpStatusCode.NotFound, ApiError("No such backup"))
                return@delete
            }
            if (!backupFile.delete()) {
                call.respond(HttpStatusCode.InternalServerError, ApiError("Could not delete that backup."))
                return@delete
            }
            transaction {
                appServices.auditLog.record(
                    actor = principal.toAuditEvent(),
                    event = AuditEvent.DeleteBackup(backupFile.name),
                    sourceNetwork = call.resolveClientAddress(),
                )
            }
            call.respond(HttpStatusCode.OK, backupsView(appServices))
        }
    }
}

private fun restoreAvailable(appServices: AppServices): RestoreAvailableView =
    when (val staged = appServices.restoreStaging.scan()) {
        RestoreStaging.Scan.None -> RestoreAvailableView(false)
        is RestoreStaging.Scan.Multiple -> RestoreAvailableView(
            false,
            error = "There is more than one backup in the restore folder (${staged.names.joinToString(", ")}). Leave exactly one.",
        )
        is RestoreStaging.Scan.Single -> {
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

private fun backupsView(appServices: AppServices): BackupsView {
    val config = appServices.backupConfigStore.read()
    val directory = appServices.backupStore.directoryFor(config.directory)
    val files = appServices.backupStore.listBackups(directory)
    return BackupsView(
        config.enabled,
        config.intervalMinutes,
        config.keep,
        directory.absolutePath,
        config.directory == null,
        config.passphraseSet,
        config.lastRunAt,
        config.lastSuccessAt,
        config.lastFailureAt,
        config.lastError,
        appServices.backupScheduler.nextRunAt(),
        files.map { BackupFileView(it.name, it.modifiedAt, it.size) },
        files.sumOf { it.size },
        appServices.backupStore.freeSpace(directory),
        15,
        10080,
        365,
    )
}
