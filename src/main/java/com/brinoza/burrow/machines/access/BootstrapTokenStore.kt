/*
 * Bootstrap tokens can be looked up by id or by token hash. They are listed as active against a
 * caller-given time and marked used together with the machine.
 */
package com.brinoza.burrow.machines.access

import java.util.UUID

/** One-time bootstrap invitations. Implemented by SqlBootstrapTokenStore. */
interface BootstrapTokenStore {
    fun insertToken(token: BootstrapToken)
    fun findByHash(hash: String): BootstrapToken?
    fun findById(id: UUID): BootstrapToken?
    fun listActive(now: Long): List<BootstrapToken>
    fun deleteToken(id: UUID): Boolean
    fun markUsed(id: UUID, machineId: UUID, usedAt: Long): Boolean
}
