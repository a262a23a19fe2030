/*
 * Stores a token's hash and expiry, plus when and by which machine it was used.
 */
package com.brinoza.burrow.machines.access

import java.util.UUID

public data class BootstrapToken(
    val id: UUID,
    val tokenHash: String,
    val name: String,
    val expiresAt: Long,
    val usedAt: Long?,
    val usedByMachineId: UUID?,
    val createdAt: Long,
    val sealedToken: SealedToken? = null,
)
