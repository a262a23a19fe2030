package com.brinoza.ratelimit

/**
 * adaptiveLimiter and lockoutStore may be null, so callers must handle their absence.
 */
data class RateLimitComponents(
    val registry: BucketRegistry,
    val escalationManager: EscalationManager,
    val evaluator: RateLimitEvaluator,
    val metrics: MetricsCollector,
    val adaptiveLimiter: AdaptiveLimiter?,
    val lockoutStore: LockoutStore?
)
