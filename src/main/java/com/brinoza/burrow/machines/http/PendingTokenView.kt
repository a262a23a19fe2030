/*
 * Serializable pending-token record holding id, name, creation and expiry times, and a copyable
 * flag.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
data class PendingTokenView(
    val id: String,
    val name: String,
    val expiresAt: Long,
    val createdAt: Long,
    val copyable: Boolean,
)
