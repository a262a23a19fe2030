/*
 * Keeps a machine IP allowlist in a database table through Exposed, with each call in its own
 * transaction. add checks the CIDR with CidrBlock, builds the entry, then writes it with
 * insertIgnore, so an insert the database ignores returns null rather than throwing. list returns
 * entries oldest first by addedAt. remove reports whether a row with that id was deleted.
 */
package com.brinoza.burrow.machines.persistence

import com.brinoza.burrow.machines.access.AllowedIp
import com.brinoza.burrow.machines.access.MachineIpAllowlist
import com.brinoza.security.ip.CidrBlock
import java.util.UUID
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insertIgnore
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction

class MachineIpAllowlistStore : MachineIpAllowlist {
    override fun list(): List<AllowedIp> = transaction {
        MachineIpAllowlistTable.selectAll()
            .orderBy(MachineIpAllowlistTable.addedAt to SortOrder.ASC)
            .map { it.toEntry() }
    }

    override fun add(cidr: String, label: String?, addedAt: Long, addedBy: String?): AllowedIp? {
        // An unparseable CIDR, or a block with a null cidr, returns null before any transaction
        // opens.
        val block = CidrBlock.parse(cidr) ?: return null
        val entry = AllowedIp(
            id = UUID.randomUUID().toString(),
            cidr = block.cidr ?: return null,
            label = label?.trim()?.takeIf { it.isNotEmpty() },
            addedAt = addedAt,
            addedBy = addedBy,
        )
        return transaction {
            // insertedCount is 0 when the row is ignored, so add returns null.
            val inserted = MachineIpAllowlistTable.insertIgnore {
                it[MachineIpAllowlistTable.id] = UUID.fromString(entry.id)
                it[MachineIpAllowlistTable.cidr] = entry.cidr
                it[MachineIpAllowlistTable.label] = entry.label
                it[MachineIpAllowlistTable.addedAt] = entry.addedAt
                it[MachineIpAllowlistTable.addedBy] = entry.addedBy
            }.insertedCount > 0
            if (inserted) entry else null
        }
    }

    override fun remove(id: String): Boolean {
        // A malformed id returns false without throwing or opening a transaction.
        val uuid = runCatching { UUID.fromString(id) }.getOrNull() ?: return false
        return transaction {
            MachineIpAllowlistTable.deleteWhere { MachineIpAllowlistTable.id eq uuid } > 0
        }
    }

    private fun ResultRow.toEntry() = AllowedIp(
        id = this[MachineIpAllowlistTable.id].toString(),
        cidr = this[MachineIpAllowlistTable.cidr],
        label = this[MachineIpAllowlistTable.label],
        addedAt = this[MachineIpAllowlistTable.addedAt],
        addedBy = this[MachineIpAllowlistTable.addedBy],
    )
}
