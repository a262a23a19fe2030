/*
 * Carries one machine token's details, including expiry, lifetime, optional source and name
 * filters, revocation time, grants and machine count, as a kotlinx-serializable record.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

/**
 * No property has a default, so callers must pass every one.
 */
@Serializable
data class MachineTokenView(
    val id: String,
    val name: String,
    val description: String,
    val expiresAt: Long,
    val machineLifetimeSeconds: Long,
    val sourceCidr: String?,
    val hostnamePattern: String?,
    val namePattern: String?,
    val revokedAt: Long?,
    val createdAt: Long,
    val status: String,
    val machines: Int,
    val grants: List<TokenGrantView>,
    val copyable: Boolean,
)
