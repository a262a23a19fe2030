package com.brinoza.burrow.machines.catalog

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.machines.access.MachineRepository
import org.jetbrains.exposed.sql.transactions.transaction
import java.util.UUID

/** Sets a machine's flag through the repository. Audits the event. */
class MachineApprover(
    private val machines: MachineRepository,
    private val audit: AuditLog,
) {
    /** Returns `false` if the machine id is unknown, `true` otherwise (also when already approved). */
    fun approve(id: UUID, actor: AuditActor, clientIp: String?): Boolean {
        val machine = machines.findById(id) ?: return false
        if (machine.isApproved) return true
        transaction {
            machines.setApproved(id, true)
            audit.record(
                actor = actor,
                event = AuditEvent.ApproveMachine(machine.id.toString(), machine.name),
                ip = clientIp,
            )
        }
        return true
    }
}
