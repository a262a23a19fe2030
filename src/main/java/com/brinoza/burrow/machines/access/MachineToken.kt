/*
 * Carries a token record's limits and lifecycle timestamps, and answers whether the token is
 * usable at a given second.
 */
package com.brinoza.burrow.machines.access

import java.util.UUID

/** Domain representation of a provisioning token. */
data class MachineToken(
    val id: UUID,
    val tokenHash: String,
    val name: String,
    val description: String,
    val expiresAt: Long,
    val machineLifetimeSeconds: Long,
    val sourceCidr: String?,
    val hostnamePattern: String?,
    val namePattern: String?,
    val revokedAt: Long?,
    val expiredAuditedAt: Long?,
    val createdAt: Long,
    val sealedToken: SealedToken? = null,
) {
    /**
     * Any revocation fails the check whatever the time, and expiry is exclusive: with expiresAt
     * 1000, a check at 999 passes but one at 1000 fails.
     */
    fun isValidAt(nowSecs: Long): Boolean = revokedAt == null && nowSecs < expiresAt
}
