/*
 * Enrolled machines are keyed by UUID. Every time-based query takes its cutoff or its current time
 * from the caller rather than reading a clock.
 */
package com.brinoza.burrow.machines.access

import java.util.UUID

/** Enrolled machines. Implemented by ExposedMachineStore. */
interface MachineRepository {
    fun findAll(): List<Machine>
    fun findById(id: UUID): Machine?
    fun existsByPublicKey(publicKey: String): Boolean
    fun insert(machine: Machine)
    /**
     * Counts the machines under one token that are still valid at [now].
     */
    fun countValidByToken(tokenId: UUID, now: Long): Int
    /**
     * Pairs with markExpiredAudited, whose Boolean result tells whether a row was marked.
     */
    fun findUnauditedExpiredBefore(cutoff: Long): List<Machine>
    fun markExpiredAudited(id: UUID, at: Long): Boolean
    fun findExpiredBefore(cutoff: Long): List<Machine>
    fun updateLastSeen(id: UUID, at: Long, ip: String?)
    fun setApproved(id: UUID, approved: Boolean)
    fun setEnabled(id: UUID, enabled: Boolean)
    fun setName(id: UUID, name: String)
    fun delete(id: UUID)
}
