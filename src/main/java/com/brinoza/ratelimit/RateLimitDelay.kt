package com.brinoza.ratelimit

/**
 * Action to apply when an escalation threshold is reached.
 */
sealed class RateLimitDelay {
    data class Delay(val delayMs: Long) : RateLimitDelay()
    data object RequireCaptcha : RateLimitDelay()
    data class Lockout(val durationMs: Long) : RateLimitDelay()
    /**
     * Ban is applied as a lockout expiring at Long.MAX_VALUE milliseconds.
     */
    data object Ban : RateLimitDelay()
    data class AlertOnly(val severity: String) : RateLimitDelay()
}
