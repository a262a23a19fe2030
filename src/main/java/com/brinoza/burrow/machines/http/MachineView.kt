package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

/**
 * View of a machine.
 */
@Serializable
data class MachineView(
    val id: String,
    val name: String,
    val fingerprint: String,
    val kind: String,
    val approved: Boolean,
    val enabled: Boolean,
    val lastSeenAt: Long?,
    val createdAt: Long,
    val expiresAt: Long?,
    val expired: Boolean
)
