/*
 * Serves the backup verification endpoint. It checks that the caller may read backups, finds the
 * named archive in the configured backup directory, and picks a passphrase: the normalized one
 * from the request body, otherwise the stored one. It then tries to open the archive. The result
 * is written to the audit log inside a database transaction before any response is sent. A
 * successful open reports header data and a keyring verdict, and a failed open reports a message.
 */
package com.brinoza.burrow.backups.http

import com.brinoza.burrow.access.auth.MemberPrincipal
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditOutcome
import com.brinoza.burrow.backups.application.BackupArchive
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
import java.io.File
import javax.crypto.AEADBadTagException
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Checks that one backup archive opens with the supplied or the configured
 * passphrase and reports whether its keyring is complete. A keyring with
 * generations missing fails too, and says which generations.
 */
class VerifyBackupRoute(private val services: AppServices) {
    suspend fun runWith(ctx: RoutingContext) {
        val call = ctx.call
        // A null principal means the caller lacks BACKUP READ, and the handler stops here without
        // responding further itself.
        val principal = services.principalResolver.requireCapability(
            call, BurrowSurface.BACKUP, Verb.READ) ?: return
        // The directory comes from the policy config as loaded on each request, so a changed
        // setting takes effect without a restart.
        val dir = services.backupStore.directoryFor(services.backupPolicyProvider.loadConfig().directory)
        // A missing name parameter becomes an empty string and is still looked up; a null result
        // from findBackup gives the 404 below.
        val name = call.parameters["name"].orEmpty()
        val archive = services.backupStore.findBackup(dir, name)
        if (archive == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ApiError("No such backup"))
            return
        }
        // A missing or unreadable body counts as an empty request.
        val body = runCatching { call.receive<VerifyBackupRequest>() }.getOrNull()
            ?: VerifyBackupRequest()
        // If normalizing leaves an empty string, the passphrase counts as not supplied and the
        // stored one is used instead.
        val supplied = body.passphrase?.let { PassphraseGenerator.normalizePassphrase(it) }
            ?.takeIf { it.isNotEmpty() }
        // supplied stays null whenever the stored passphrase is used, and usedStoredPassphrase and
        // the audit's ownPassphrase are both derived from that.
        val passphrase = supplied ?: services.backupPolicyProvider.readPassphrase()
        if (passphrase == null) {
            // Neither a supplied nor a configured passphrase.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("No passphrase to check with."))
            return
        }

        // Any exception from opening is captured rather than thrown, so the audit write and the
        // failure response below still run.
        val result = runCatching { BackupArchive.openArchive(archive, passphrase) }
        val opened = result.getOrNull()
        // complete is false whenever the open failed, because opened is then null.
        val complete = opened?.keyringComplete == true
        // The audit entry is written before either response, so failed opens are logged too, with
        // ok false.
        transaction { recordVerification(services, principal, archive, complete, supplied, ctx, this) }

        val outcome = result.exceptionOrNull()
        if (opened != null) {
            call.response.status(HttpStatusCode.OK)
            call.respond(
                VerifyBackupResult(
                    ok = complete,
                    usedStoredPassphrase = supplied == null,
                    takenAt = opened.header.takenAt,
                    burrowVersion = opened.header.burrowVersion,
                    pgMajor = opened.header.pgMajor,
                    tables = opened.tables,
                    keyringPresent = opened.keyringPresent,
                    error = when {
                        // For example, stranded generations 2 and 3 produce "...missing master key
                        // generation 2, 3, which...".
                        complete -> null
                        !opened.keyringPresent ->
                            "This backup has no master keyring, so its secrets cannot be restored."
                        else ->
                            "This backup's keyring is missing master key generation " +
                                opened.strandedGenerations.joinToString(", ") +
                                ", which its secret values were sealed under. Take a fresh backup."
                    },
                ),
            )
            return
        }
        // AEADBadTagException means the authentication tag did not match, so the wrong key was
        // used, and the wording depends on whose passphrase failed. Other failures fall back to
        // the exception message, or to its simple class name when there is no message.
        val message = when (outcome) {
            is AEADBadTagException ->
                if (supplied != null) "That passphrase does not open this backup."
                else "This burrow's own passphrase does not open it \u2014 it was written under an older one."
            else -> outcome?.message ?: outcome?.javaClass?.simpleName.orEmpty()
        }
        // A failed open still answers 200, with ok false, the header fields null and the
        // reason in error.
        call.response.status(HttpStatusCode.OK)
        call.respond(
            VerifyBackupResult(
                ok = false,
                usedStoredPassphrase = supplied == null,
                takenAt = null,
                burrowVersion = null,
                pgMajor = null,
                tables = null,
                keyringPresent = null,
                error = message,
            ),
        )
    }

    // Records the verification and its verdict in the audit log.
    private fun recordVerification(
        services: AppServices,
        principal: MemberPrincipal,
        archive: File,
        complete: Boolean,
        supplied: String?,
        ctx: RoutingContext,
        tx: Transaction,
    ) {
        // The outcome is SUCCESS only when the keyring is complete, and only the archive's file
        // name is recorded, not its path.
        services.auditLog.record(
            principal.toAuditActor(),
            AuditEvent.VerifyBackup(
                name = archive.name,
                ok = complete,
                ownPassphrase = supplied == null,
            ),
            if (complete) AuditOutcome.SUCCESS
            else AuditOutcome.FAILURE,
            ClientAddressResolver.resolveClientAddress(ctx.call),
        )
    }
}
