package com.brinoza.burrow.machines.catalog

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.machines.access.BootstrapToken
import com.brinoza.burrow.machines.access.BootstrapTokenStore
import java.util.UUID
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Revokes a bootstrap token entry by deleting it from the token store.
 */
class BootstrapTokenRevoker(
    private val tokenStore: BootstrapTokenStore,
    private val auditLog: AuditLog,
) {
    /**
     * Returns false only when find returns null. Otherwise it returns true once the transaction
     * completes.
     */
    fun revoke(
        uuid: UUID,
        actor: AuditActor,
        clientIp: String?,
    ): Boolean {
        // Read the token before deleting it so the audit event has the display name and we can fail fast if the token is already gone.
        val token = tokenStore.findById(uuid) ?: return false
        // An exception from delete or record rolls back the transaction and propagates, so true is
        // never returned after a partial revoke.
        transaction { revokeInTransaction(uuid, actor, token, clientIp) }
        return true
    }

    private fun Transaction.revokeInTransaction(
        uuid: UUID,
        actor: AuditActor,
        token: BootstrapToken,
        clientIp: String?,
    ) {
        // Delete the token first, then record the audit event in the same transaction.
        tokenStore.deleteToken(uuid)
        auditLog.record(
            actor = actor,
            event = AuditEvent.RevokeBootstrapToken(token.name),
            ip = clientIp,
        )
    }
}
