/*
 * Handles a request to set the backup passphrase. After the caller passes the BACKUP write
 * capability check, an optional request body supplies the passphrase. The chosen value is stored
 * with the current time, an audit entry is written, and the value is sent back. Storing comes
 * before auditing, so a failed store leaves no audit entry.
 */
package com.brinoza.burrow.backups.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.challenge.PassphraseGenerator
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.jetbrains.exposed.sql.transactions.transaction

// Issues the backup passphrase. A caller-supplied passphrase is normalized first and
// must then be at least 16 characters long; without one, a new passphrase is generated.
// The issued value is remembered, the rotation is audited, and the value is returned
// to the caller.

fun interface SetPassphraseHandler {
    suspend fun handle(context: RoutingContext)
}

class DefaultSetPassphraseHandler(private val appServices: AppServices) : SetPassphraseHandler {

    override suspend fun handle(context: RoutingContext) {
        val call = context.call
        // A null result ends the handler here, and nothing is parsed, stored or audited.
        val caller = appServices.principalResolver.requireCapability(
            call, BurrowSurface.BACKUP, Verb.WRITE,
        ) ?: return
        // A missing or unreadable body is treated as an empty request, which leads to a generated
        // passphrase rather than an error.
        val request = runCatching { call.receive<SetPassphraseRequest>() }.getOrNull() ?: SetPassphraseRequest()
        // A value that normalizes to empty counts as absent, so a passphrase is generated instead
        // of the request being rejected.
        val externalValue = request.passphrase
            ?.let(PassphraseGenerator::normalizePassphrase)
            ?.takeIf { it.isNotEmpty() }
        // Length is measured after normalization: 15 normalized characters get a 400, and 16 are
        // accepted.
        if (externalValue != null && externalValue.length < 16) {
            call.respond(
                HttpStatusCode.BadRequest,
                ApiError("That passphrase is too short to protect a copy of the whole vault."),
            )
            return
        }
        val issued = externalValue ?: PassphraseGenerator.generatePassphrase()
        appServices.backupPolicyProvider.storePassphrase(passphrase = issued, setAt = System.currentTimeMillis())
        transaction {
            // The audit entry records the caller, the event and the client address, but not the
            // passphrase.
            appServices.auditLog.record(
                caller.toAuditActor(),
                AuditEvent.RotateBackupPassphrase,
                ip = ClientAddressResolver.resolveClientAddress(call),
            )
        }
        call.respond(HttpStatusCode.OK, PassphraseIssued(issued))
    }
}
