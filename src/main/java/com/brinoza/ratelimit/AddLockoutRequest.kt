/*
 * Serializable request to lock out a key for durationMs, with a reason; persistent is false when
 * omitted.
 */
package com.brinoza.ratelimit

import kotlinx.serialization.Serializable

@Serializable
public data class AddLockoutRequest(
    val key: String,
    val durationMs: Long,
    val reason: String,
    val persistent: Boolean = false,
)
