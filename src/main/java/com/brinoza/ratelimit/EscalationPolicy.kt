package com.brinoza.ratelimit

/**
 * Escalation policy configuration.
 */
data class EscalationPolicy(
    val softThreshold: Int,
    val softAction: EscalationAction,
    val hardThreshold: Int,
    val hardAction: EscalationAction,
    val violationWindowMs: Long = 3600000, // 1 hour
)
