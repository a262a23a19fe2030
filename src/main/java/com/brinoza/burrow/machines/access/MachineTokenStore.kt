/*
 * Tokens are found by hash or by id. Each token carries a map from project UUID to a Stage set,
 * and store writes the token and that map in one call.
 */
package com.brinoza.burrow.machines.access

import com.brinoza.burrow.secrets.model.Stage
import java.util.UUID

/** Machine tokens and their project grants. Implemented by MachineTokenRepository. */
interface MachineTokenStore {
    fun store(token: MachineToken, grants: Map<UUID, Set<Stage>>)
    fun findByHash(tokenHash: String): MachineToken?
    fun findById(id: UUID): MachineToken?
    fun list(includeRevoked: Boolean): List<MachineToken>
    fun getGrants(tokenId: UUID): Map<UUID, Set<Stage>>
    fun revoke(id: UUID, revokedAt: Long): Boolean
    fun markAudited(id: UUID, auditedAt: Long): Boolean
    fun findExpiredUnaudited(now: Long): List<MachineToken>
    /**
     * Drops one project's grants from every token.
     */
    fun removeGrants(projectId: UUID)
}
