/*
 * Serves one stored backup file as a download. The caller must hold write access on the backup
 * surface. The backup directory comes from the freshly loaded backup policy, and the file is
 * looked up by the "name" path parameter. The audit entry is written in a database transaction
 * before any bytes go out, then an attachment header carrying the file's own name precedes the
 * file body.
 */
package com.brinoza.burrow.backups.http

import com.brinoza.burrow.access.auth.MemberPrincipal
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.ContentDisposition
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.routing.RoutingContext
import org.jetbrains.exposed.sql.transactions.transaction
import java.io.File

/** Sends a backup from the burrow's backups folder as an attachment and records the download in the audit log. */
internal class DownloadBackupRoute(private val services: AppServices) {
  suspend fun run(context: RoutingContext) {
    val call = context.call
    val member =
      services.principalResolver.requireCapability(call, BurrowSurface.BACKUP, Verb.WRITE)
        ?: return
    val dir = services.backupStore.directoryFor(services.backupPolicyProvider.loadConfig().directory)
    // A missing parameter becomes an empty name, which is still passed to findBackup rather than
    // rejected here.
    val name = call.parameters["name"].orEmpty()
    val file = services.backupStore.findBackup(dir, name)
    if (file == null) {
      call.respond(HttpStatusCode.NotFound, ApiError("No such backup"))
      return
    }
    // The transaction finishes before the response starts, so the download is logged even if the
    // transfer later fails.
    transaction { recordDownloadAudit(services, member, file, context) }
    call.response.header(
      HttpHeaders.ContentDisposition,
      ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, file.name).toString()
    )
    call.respondFile(file)
  }
}

/**
 * The actor comes from the member, the event carries only the file name, and the client address is
 * resolved from the call.
 */
private fun recordDownloadAudit(services: AppServices, member: MemberPrincipal, file: File, context: RoutingContext) {
  services.auditLog.record(
    member.toAuditActor(),
    AuditEvent.DownloadBackup(file.name),
    ip = ClientAddressResolver.resolveClientAddress(context.call),
  )
}
