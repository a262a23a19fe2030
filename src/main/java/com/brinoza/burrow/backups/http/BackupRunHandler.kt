package com.brinoza.burrow.backups.http

import com.brinoza.burrow.access.auth.toAuditActor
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
            appServices.backupScheduler.runNow(principal.toAuditActor(), ClientAddressResolver.resolveClientAddress(call))
        // A failed run still answers 200, with ok false and the reason in the body.
        val result = when (receipt) {
            is BackupRunner.Receipt.Ok ->
                BackupRunResult(ok = true, name = receipt.name, sizeBytes = receipt.sizeBytes)
            is BackupRunner.Receipt.Failed -> BackupRunResult(ok = false, error = receipt.reason)
        }
        call.response.status(HttpStatusCode.OK)
        call.respond(result)
    }
}
