package com.brinoza.ratelimit

import java.time.Instant

/**
 * Adaptive rate limiter that adjusts based on system load.
 *
 * The limiter reduces rate limits when the system
 * is under heavy load.
 */
internal class AdaptiveRateLimiter(
    private val delegate: Limiter,
    private val loadMonitor: LoadMonitor,
) : Limiter {

    override fun tryAcquire(permits: Int): RateLimitDecision {
        val multiplier = loadMonitor.getRateMultiplier()

        // If adaptive multiplier is less than 1.0, we're rejecting some portion of requests
        if (multiplier < 1.0) {
            // Reject when the available permits fall below the reduced capacity
            val state = delegate.getState()
            // Capacity 100 with multiplier 0.6 gives 60.0, so 40 available permits are rejected
            // without calling the delegate.
            val reducedCapacity = state.capacity * multiplier

            if (state.available < reducedCapacity) {
                // Fixed one-second retry window, matching the 1000 ms retryAfter.
                val resetAt = Instant.now().plusSeconds(1)

                return RateLimitDecision.Rejected(
                    retryAfterMs = 1000L,
                    resetAt = resetAt,
                    limit = reducedCapacity.toInt(),
                    reason = "Adaptive rate limit (system under load)",
                )
            }
        }

        // Reached when load is normal or enough permits remain; only this path consumes permits.
        return delegate.tryAcquire(permits)
    }

    override fun getState(): BucketState {
        return delegate.getState()
    }

    override fun reset() {
        delegate.reset()
    }

    override fun isIdle(idleThresholdMs: Long): Boolean {
        return delegate.isIdle(idleThresholdMs)
    }
}
