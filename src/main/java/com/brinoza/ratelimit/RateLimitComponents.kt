package com.brinoza.ratelimit

/**
 * adaptiveRateLimiter and persistentLockoutStore may be null, so callers must handle their absence.
 */
data class RateLimitComponents(
    val registry: BucketRegistry,
    val lockoutStore: EscalationManager,
    val limiter: RateLimitEvaluator,
    val metrics: RateLimitMetrics,
    val adaptiveRateLimiter: HealthLoadMonitor?,
    val persistentLockoutStore: LockoutStore?
)
