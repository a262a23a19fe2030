package com.brinoza.burrow.machines.catalog

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.machines.access.MachineRepository
import org.jetbrains.exposed.sql.transactions.transaction
import java.util.UUID

/**
 * Renames a machine. Renaming a machine that can't be found is a [RenameResult.NotFound].
 */
class MachineRenamer(
    private val machines: MachineRepository,
    private val audit: AuditLog,
) {
    companion object {
        /** Maximum length of a trimmed machine name. */
        const val MAX_NAME_LENGTH = 80
    }

    sealed interface RenameResult {
        data class Invalid(
            val reason: String,
        ) : RenameResult

        data object NotFound : RenameResult

        data object Renamed : RenameResult
    }

    /**
     * The name is trimmed; an empty or overlong result is rejected. There is no uniqueness
     * check.
     */
    fun rename(
        id: UUID,
        name: String,
        actor: AuditActor,
        clientIp: String?,
    ): RenameResult {
        // Both checks apply to the trimmed name. "   " is rejected as empty, and surrounding
        // spaces don't count toward the limit.
        val renamed = name.trim()
        if (renamed.isEmpty()) return RenameResult.Invalid("A machine name can't be empty.")
        // Length counts UTF-16 chars, so 80 is accepted and 81 rejected.
        if (renamed.length > MAX_NAME_LENGTH) {
            return RenameResult.Invalid("A machine name can't be longer than $MAX_NAME_LENGTH characters.")
        }

        // Validation runs first, so an invalid name for an unknown id yields Invalid, not
        // NotFound.
        val machine = machines.findById(id) ?: return RenameResult.NotFound

        // A no-op rename writes nothing to the audit log.
        if (machine.name == renamed) return RenameResult.Renamed

        // The name update and its audit record run in one transaction block.
        transaction {
            machines.setName(id, renamed)
            // The old name is recorded as well as the new one.
            audit.record(
                actor,
                AuditEvent.RenameMachine(machine.id.toString(), machine.name, renamed),
                ip = clientIp,
            )
        }
        return RenameResult.Renamed
    }
}
