package com.brinoza.ratelimit

/**
 * Source of the rate multiplier that [AdaptiveRateLimiter] applies to its delegate.
 */
interface LoadMonitor {
    fun getRateMultiplier(): Double
}
