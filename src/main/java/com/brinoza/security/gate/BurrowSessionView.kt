/*
 * Serializable record of one session: its owner, device, address and two timestamps, where device
 * and ip may be null.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowSessionView(
    val id: String,
    val current: Boolean,
    val self: Boolean,
    val username: String,
    val device: String?,
    val ip: String?,
    val lastSeenAt: Long,
    val createdAt: Long,
)
