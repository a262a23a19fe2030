package com.brinoza.ratelimit

import kotlinx.serialization.Serializable

/**
 * Rate limit error response
 */
@Serializable
data class RateLimitResponse(
    val error: String,
    val retryAfter: Long,
    val policy: String? = null,
    val requiresCaptcha: Boolean = false
)
