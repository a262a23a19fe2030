/*
 * Changes the backup settings. The handler first checks that the caller may write backup settings,
 * then parses the request body and validates the interval, the retention count, the passphrase
 * requirement and the directory. If all checks pass, it saves the settings, records an audit event
 * inside a database transaction, and returns the updated backups view. Any failed check answers
 * 400 and returns before anything is saved.
 */
package com.brinoza.burrow.backups.http

import com.brinoza.burrow.access.auth.MemberPrincipal
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent.ChangeBackupSettings
import com.brinoza.burrow.backups.model.BackupConfig
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.jetbrains.exposed.sql.transactions.transaction
import java.io.File

internal class UpdateBackupsHandler(private val appServices: AppServices) {
    suspend fun handle(context: RoutingContext) {
        val call = context.call
        // A null result from the capability check ends the handler here.
        val principal: MemberPrincipal = appServices.principalResolver.requireCapability(call, BurrowSurface.BACKUP, Verb.WRITE) ?: return
        // Any failure to parse the body is reported as a generic 400.
        val request = runCatching { call.receive<UpdateBackupsRequest>() }.getOrElse {
            call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
            return
        }
        // Both range bounds are inclusive, so a value equal to either constant is accepted.
        if (request.intervalMinutes !in BackupConfig.MIN_INTERVAL_MINUTES..BackupConfig.WEEK_MINUTES) {
            call.respond(HttpStatusCode.BadRequest, ApiError("The interval must be between 15 minutes and 7 days."))
            return
        }
        if (request.keep !in BackupConfig.MIN_KEEP..BackupConfig.MAX_KEEP) {
            call.respond(HttpStatusCode.BadRequest, ApiError("Keep must be between 1 and 365."))
            return
        }
        // A stored passphrase is required only when enabling backups, so disabling them never hits
        // this check.
        if (request.enabled && !appServices.backupPolicyProvider.loadConfig().hasPassphrase) {
            call.respond(HttpStatusCode.BadRequest, ApiError("Set a backup passphrase first."))
            return
        }
        // An empty or whitespace-only directory becomes null, which skips the path check and is
        // saved as null. For example, "  /srv/b  " is saved as "/srv/b".
        val directory = request.directory?.trim()?.takeIf { it.isNotEmpty() }
        if (directory != null && !File(directory).isAbsolute) {
            call.respond(HttpStatusCode.BadRequest, ApiError("Enter an absolute path."))
            return
        }
        // The settings are saved before the audit transaction opens, and the audit event records
        // the same trimmed directory.
        appServices.backupPolicyProvider.saveConfig(request.enabled, request.intervalMinutes, request.keep, directory)
        transaction {
            appServices.auditLog.record(
                principal.toAuditActor(),
                ChangeBackupSettings(request.enabled, request.intervalMinutes, request.keep, directory),
                ip = ClientAddressResolver.resolveClientAddress(call)
            )
        }
        // The response is rebuilt through backupsView rather than echoing the request.
        call.respond(HttpStatusCode.OK, backupsView(appServices))
    }
}
