/*
 * Describes a registered machine and judges, for a given time, whether it is usable.
 */
package com.brinoza.burrow.machines.access

import java.util.UUID

public data class Machine(
    val id: UUID,
    val name: String,
    val publicKey: String,
    val kind: String,
    val isApproved: Boolean,
    val isEnabled: Boolean,
    val createdAt: Long,
    val lastSeenAt: Long?,
    val lastSeenIp: String?,
    val expiresAt: Long? = null,
    val machineTokenId: UUID? = null,
) {
    /**
     * Expiry is exclusive: with expiresAt 100, now 99 is usable but now 100 is expired.
     */
    public fun isUsableAt(now: Long): Boolean =
        isApproved && isEnabled && (expiresAt == null || now < expiresAt)

    public fun isExpiredAt(now: Long): Boolean =
        expiresAt != null && now >= expiresAt
}
