package com.brinoza.burrow.machines.catalog

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.machines.access.MachineTokenStore
import com.brinoza.burrow.machines.access.MachineToken
import java.util.UUID
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Revokes a machine token through the token store at the current time and records an audit event when the store reports a change.
 */
class MachineTokenRevoker(
    private val tokenStore: MachineTokenStore,
    private val auditLog: AuditLog,
    private val clock: () -> Long,
) {
    /**
     * Returns false when the token is missing or when the store's revoke reports no change. True
     * means both the update and the audit entry were written.
     */
    fun revoke(
        uuid: UUID,
        actor: AuditActor,
        clientIp: String?,
    ): Boolean {
        val token = tokenStore.findById(uuid) ?: return false
        // Do store update and audit recording together so a successful return is always attributed to `actor`.
        return transaction { revokeInTransaction(uuid, actor, token, clientIp) }
    }

    private fun Transaction.revokeInTransaction(
        uuid: UUID,
        actor: AuditActor,
        token: MachineToken,
        clientIp: String?,
    ): Boolean {
        // The clock is read inside the transaction. When the store reports no change, nothing is
        // audited.
        if (!tokenStore.revoke(uuid, clock())) return false
        auditLog.record(
            actor = actor,
            event = AuditEvent.RevokeMachineToken(token.name),
            ip = clientIp,
        )
        return true
    }
}
