package com.brinoza.burrow.backups.http

import com.brinoza.burrow.access.auth.toAuditEvent
import com.brinoza.burrow.backups.application.BackupRunner
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Starts a backup run for a caller with write access to backups.
 */
internal class BackupRunHandler(private val appServices: AppServices) {
    suspend fun RoutingContext.invoke() {
        // A null result means the caller lacks backup write access; the handler stops here and no
        // run is started.
        val principal = appServices.principalResolver
            .requireCapability(call, BurrowSurface.BACKUP, Verb.WRITE) ?: return
        val receipt =
            appServices.backupRunner.run(principal.toAuditEvent(), ClientAddressResolver.resolveClientAddress(call))
        // A refused run still answers 200, with started false and the reason in the body.
        val result = when (receipt) {
            is BackupRunner.Receipt.Started ->
                BackupRunResult(started = true, runId = receipt.runId, startedAt = receipt.startedAt)
            is BackupRunner.Receipt.Refused -> BackupRunResult(started = false, reason = receipt.reason)
        }
        call.response.status(HttpStatusCode.OK)
        call.respond(result)
    }
}
