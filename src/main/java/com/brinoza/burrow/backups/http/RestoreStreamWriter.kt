/*
 * Runs a backup restore for a member and writes newline-delimited JSON events to a Writer while it
 * runs. The invoke extension passes the restorer a callback that writes each progress report as an
 * event. It then writes one final event: "done" with the restored counts, or "error" with the
 * reason. Every event goes through writeEvent, one object per line.
 */
package com.brinoza.burrow.backups.http

import com.brinoza.burrow.access.auth.MemberPrincipal
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.backups.application.BackupRestorer
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ClientAddressResolver
import io.ktor.server.routing.RoutingContext
import java.io.File
import java.io.Writer

/**
 * Runs a backup restore and streams its progress and outcome as NDJSON events.
 */
internal class RestoreStreamWriter(
    private val appServices: AppServices,
    private val backupFile: File,
    private val passphrase: String,
    private val request: RestoreRequest,
    private val principal: MemberPrincipal,
    private val routingContext: RoutingContext,
) {
    suspend fun Writer.invoke() {
        // Each progress update is written as its own event while the restore runs
        val outcome =
            appServices.backupRestorer.restore(
                encrypted = backupFile,
                password = passphrase,
                includeAuditLog = request.includeAuditLog,
                actor = principal.toAuditActor(),
                clientIp = ClientAddressResolver.resolveClientAddress(routingContext.call)
            ) { progress -> writeProgress(progress) }

        // The backup file is moved to restored staging only on success, and before the "done"
        // event is written.
        when (outcome) {
            is BackupRestorer.RestoreOutcome.Ok -> {
                // Record when this backup file was restored.
                appServices.restoreStaging.moveToRestored(file = backupFile, at = System.currentTimeMillis())
                writeEvent(
                    RestoreEvent(
                        kind = "done", projects = outcome.projects,
                        secrets = outcome.secrets, values = outcome.values,
                        includedAuditLog = outcome.includedAuditLog
                    )
                )
            }

            is BackupRestorer.RestoreOutcome.Failed -> writeEvent(
                RestoreEvent(
                    kind = "error",
                    error = outcome.reason
                )
            )
        }
    }

    private fun Writer.writeEvent(event: RestoreEvent) {
        // Events are encoded with the shared serializer settings from BackupsRoutes, so their
        // shape matches the other backup responses.
        write(BackupsRoutes.json.encodeToString(RestoreEvent.serializer(), event))
        write("\n")
        // Flushing after every event keeps progress lines from waiting in a buffer until the
        // restore finishes.
        flush()
    }

    private fun Writer.writeProgress(progress: BackupRestorer.Progress) {
        writeEvent(toRestoreEvent(progress))
    }
}
