/*
 * Stores and reads machine records in MachinesTable through Exposed, and each repository call runs
 * in its own transaction, so calls share no state. Every read maps rows to Machine through the one
 * private converter. Expiry uses two columns: expiresAt decides validity, while expiredAuditedAt
 * records that an expiry was handled. A caller can list unaudited expired machines and then mark
 * each one.
 */
package com.brinoza.burrow.machines.persistence

import com.brinoza.burrow.machines.access.Machine
import com.brinoza.burrow.machines.access.MachineRepository
import java.util.UUID
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

/**
 * Exposed-backed implementation of [MachineRepository].
 * Each method opens its own transaction.
 */
class ExposedMachineStore : MachineRepository {

    /** Hydrate a [Machine] from a machines table row. */
    private fun ResultRow.toRecord(): Machine = Machine(
        id = this[MachinesTable.id],
        name = this[MachinesTable.name],
        publicKey = this[MachinesTable.publicKey],
        kind = this[MachinesTable.kind],
        isApproved = this[MachinesTable.approved],
        isEnabled = this[MachinesTable.enabled],
        createdAt = this[MachinesTable.createdAt],
        lastSeenAt = this[MachinesTable.lastSeenAt],
        lastSeenIp = this[MachinesTable.lastSeenIp],
        expiresAt = this[MachinesTable.expiresAt],
        machineTokenId = this[MachinesTable.machineTokenId],
    )

    /**
     * Rows come back ordered by creation time, oldest first.
     */
    override fun findAll(): List<Machine> = transaction {
        MachinesTable.selectAll()
            .orderBy(MachinesTable.createdAt)
            .map { it.toRecord() }
    }

    override fun findById(id: UUID): Machine? = transaction {
        // Only the first matching row is converted, and null comes back when the id matches
        // nothing.
        MachinesTable.selectAll().where { MachinesTable.id eq id }.firstOrNull()?.toRecord()
    }

    override fun existsByPublicKey(publicKey: String): Boolean = transaction {
        // True when at least one row carries this key.
        MachinesTable.selectAll().where { MachinesTable.publicKey eq publicKey }.count() > 0
    }

    /** Insert a machine row. */
    override fun insert(machine: Machine) {
        transaction {
            MachinesTable.insert {
                it[id] = machine.id
                it[name] = machine.name
                it[publicKey] = machine.publicKey
                it[kind] = machine.kind
                it[approved] = machine.isApproved
                it[enabled] = machine.isEnabled
                it[createdAt] = machine.createdAt
                it[lastSeenAt] = machine.lastSeenAt
                it[lastSeenIp] = machine.lastSeenIp
                it[expiresAt] = machine.expiresAt
                it[machineTokenId] = machine.machineTokenId
            }
        }
    }

    /**
     * The comparison is strict, so a machine expiring exactly at now is already invalid: with now
     * = 100, expiresAt = 100 is not counted and 101 is.
     */
    override fun countValidByToken(tokenId: UUID, now: Long): Int = transaction {
        MachinesTable.selectAll()
            .where {
                (MachinesTable.machineTokenId eq tokenId) and (MachinesTable.expiresAt greater now)
            }
            .count().toInt()
    }

    override fun findUnauditedExpiredBefore(cutoff: Long): List<Machine> = transaction {
        MachinesTable.selectAll()
            .where {
                (MachinesTable.expiresAt lessEq cutoff) and
                    // The null check keeps already-audited machines out of the result.
                    MachinesTable.expiredAuditedAt.isNull()
            }
            .map { it.toRecord() }
    }

    override fun markExpiredAudited(id: UUID, at: Long): Boolean = transaction {
        // The null check sits in the same statement as the write, so only the first call for an id
        // updates a row. Later calls update nothing and return false.
        val updated = MachinesTable.update({
            (MachinesTable.id eq id) and MachinesTable.expiredAuditedAt.isNull()
        }) {
            it[expiredAuditedAt] = at
        }
        // False when the id is unknown or the machine was already audited.
        updated == 1
    }

    /**
     * Unlike the unaudited query, this one also returns audited machines, and it includes
     * expiresAt equal to cutoff.
     */
    override fun findExpiredBefore(cutoff: Long): List<Machine> = transaction {
        MachinesTable.selectAll()
            .where { MachinesTable.expiresAt lessEq cutoff }
            .map { it.toRecord() }
    }

    override fun updateLastSeen(id: UUID, at: Long, ip: String?) {
        transaction {
            // An unknown id updates no row and raises nothing, and a null ip clears the stored
            // address.
            MachinesTable.update({ MachinesTable.id eq id }) {
                it[lastSeenAt] = at
                it[lastSeenIp] = ip
            }
        }
    }

    override fun setApproved(id: UUID, approved: Boolean) {
        transaction {
            // As with the other setters, the result count is ignored, so a missing id goes
            // unnoticed.
            MachinesTable.update({ MachinesTable.id eq id }) { it[MachinesTable.approved] = approved }
        }
    }

    override fun setEnabled(id: UUID, enabled: Boolean) {
        transaction {
            MachinesTable.update({ MachinesTable.id eq id }) { it[MachinesTable.enabled] = enabled }
        }
    }

    override fun setName(id: UUID, name: String) {
        transaction {
            MachinesTable.update({ MachinesTable.id eq id }) { it[MachinesTable.name] = name }
        }
    }

    override fun delete(id: UUID) {
        transaction {
            // Deleting an id that has no row does nothing.
            MachinesTable.deleteWhere { MachinesTable.id eq id }
        }
    }
}
