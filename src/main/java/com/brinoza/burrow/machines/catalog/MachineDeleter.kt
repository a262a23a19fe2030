package com.brinoza.burrow.machines.catalog

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.machines.access.AccessPolicy
import com.brinoza.burrow.machines.access.Machine
import com.brinoza.burrow.machines.access.MachineRepository
import java.util.UUID
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Deletes a machine by removing it from the machine store.
 *
 * Deleting a machine also removes its access-key grants.
 */
class MachineDeleter(
    private val machineStore: MachineRepository,
    private val grants: AccessPolicy,
    private val auditLog: AuditLog,
) {
    /**
     * Returns false only when the machine is not found. An exception inside the transaction
     * propagates instead of returning false.
     */
    fun delete(
        uuid: UUID,
        actor: AuditActor,
        clientIp: String?,
    ): Boolean {
        val machine = machineStore.findById(uuid) ?: return false
        // Do machine deletion and audit recording together so a successful return always means the deletion was attributed to `actor`.
        transaction { deleteInTransaction(uuid, actor, machine, clientIp) }
        return true
    }

    private fun Transaction.deleteInTransaction(
        uuid: UUID,
        actor: AuditActor,
        machine: Machine,
        clientIp: String?,
    ) {
        // The machine row, its grants and the audit entry are changed in one transaction. A
        // failure in any step rolls back all three.
        machineStore.delete(uuid)
        // Clear the machine's grants too.
        grants.deleteByMachine(uuid)
        // The id and name come from the machine read before deletion.
        auditLog.record(
            actor = actor,
            event = AuditEvent.RevokeMachine(machine.id.toString(), machine.name),
            ip = clientIp,
        )
    }
}
