package com.brinoza.ratelimit

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Informação sobre lockout
 */
@Serializable
data class LockoutInfo(
    val key: String,
    val expiresAtMs: Long,
    val expiresAt: @Serializable(with = InstantSerializer::class) Instant,
    val remainingMs: Long,
    val reason: String
)
