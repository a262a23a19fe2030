/*
 * Turns a machine into an audit actor of kind MACHINE, using its UUID string as id and its name.
 */
package com.brinoza.burrow.machines.access

import com.brinoza.burrow.audit.events.ActorKind
import com.brinoza.burrow.audit.events.AuditActor

public object MachineAudits {
    public fun toAuditActor(machine: Machine): AuditActor =
        AuditActor(
            type = ActorKind.MACHINE,
            id = machine.id.toString(),
            name = machine.name,
        )
}
