package com.brinoza.ratelimit

/**
 * Escalation policy configuration.
 */
data class EscalationPolicy(
    val softThreshold: Int,
    val softAction: RateLimitDelay,
    val hardThreshold: Int,
    val hardAction: RateLimitDelay,
    val violationWindowMs: Long = 3600000, // 1 hour
)
