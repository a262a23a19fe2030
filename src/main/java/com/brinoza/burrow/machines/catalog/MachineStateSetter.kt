package com.brinoza.burrow.machines.catalog

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.machines.access.Machine
import com.brinoza.burrow.machines.access.MachineRepository
import java.util.UUID
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Enables or disables a machine by updating its persisted state.
 *
 * Setting a machine to the state it already has is treated as a successful no-op.
 */
class MachineStateSetter(
    private val machineStore: MachineRepository,
    private val auditLog: AuditLog,
) {
    fun setEnabled(
        uuid: UUID,
        enabled: Boolean,
        actor: AuditActor,
        clientIp: String?,
    ): Boolean {
        // Returns false only for a missing machine. The already-in-state check uses this same
        // read.
        val machine = machineStore.findById(uuid) ?: return false
        // Avoid emitting a misleading state-change audit when the machine is already in the requested state.
        if (machine.isEnabled == enabled) return true
        // Update the machine state and audit event together so a successful return cannot happen without an operator-attributed change describing that transition.
        transaction { setEnabledInTransaction(uuid, enabled, machine, actor, clientIp) }
        // True covers both an applied change and a no-op, so callers cannot tell from the result
        // whether anything changed.
        return true
    }

    /**
     * The flag update and the audit entry share one transaction. An exception from either rolls
     * back both and propagates to setEnabled.
     */
    private fun Transaction.setEnabledInTransaction(
        uuid: UUID,
        enabled: Boolean,
        machine: Machine,
        actor: AuditActor,
        clientIp: String?,
    ) {
        // Persist the enabled flag first.
        machineStore.setEnabled(uuid, enabled)
        // Audit the resulting operator action so disable/enable history stays traceable.
        auditLog.record(
            actor = actor,
            event =
                if (enabled) {
                    // The id and name come from the machine as read before the update.
                    AuditEvent.EnableMachine(machine.id.toString(), machine.name)
                } else {
                    AuditEvent.DisableMachine(machine.id.toString(), machine.name)
                },
            ip = clientIp,
        )
    }
}
