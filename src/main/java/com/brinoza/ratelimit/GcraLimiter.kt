package com.brinoza.ratelimit

import java.time.Instant
import java.util.concurrent.atomic.AtomicLong

/**
 * GCRA (Generic Cell Rate Algorithm) rate limiter.
 * 
 * GCRA provides smooth rate limiting with O(1) work per request.
 * 
 * Key concepts:
 * - Emission interval: Time between tokens (1/rate)
 * - Theoretical Arrival Time (TAT): When the next request "should" happen
 * - Burst tolerance: How many consecutive requests can be allowed
 * 
 * @property emissionIntervalMs Time between allowed requests (1/rate per ms)
 * @property burstToleranceMs Maximum burst in milliseconds
 */
class GcraLimiter(
    private val emissionIntervalMs: Long,
    private val burstToleranceMs: Long
) : Limiter {
    
    companion object {
        /**
         * Create a GCRA limiter from rate and burst size.
         * 
         * @param rate Tokens per second
         * @param burst Maximum burst size
         */
        fun ofRate(rate: Double, burst: Int): GcraLimiter {
            require(rate > 0) { "Rate must be positive" }
            require(burst > 0) { "Burst size must be positive" }
            
            // Truncates to whole milliseconds, so rate 3 gives 333 ms. Rate 10 with burst 5 gives
            // an interval of 100 ms and a tolerance of 400 ms.
            val emissionIntervalMs = (1000.0 / rate).toLong()
            val burstToleranceMs = emissionIntervalMs * (burst - 1)
            
            return GcraLimiter(emissionIntervalMs, burstToleranceMs)
        }
        
        /**
         * Create a GCRA limiter from limit and window.
         */
        fun ofLimitWindow(limit: Int, windowMs: Int, burst: Int? = null): GcraLimiter {
            require(limit > 0) { "Limit must be positive" }
            require(windowMs > 0) { "Window must be positive" }
            
            // Tokens per second, the unit ofRate takes.
            val rate = limit * 1000.0 / windowMs
            // Without an explicit burst, the burst is a tenth of the limit but at least 5: limit
            // 200 gives 20, limit 30 gives 5.
            val defaultBurst = maxOf(5, limit / 10)
            
            return ofRate(rate, burst ?: defaultBurst)
        }
    }
    
    // Effective burst size
    private val burst: Int = ((burstToleranceMs / emissionIntervalMs).toInt() + 1)
    
    // Rate per second
    private val ratePerSecond: Double = 1000.0 / emissionIntervalMs
    
    // Theoretical Arrival Time (when the next request should arrive at the earliest)
    private val theoreticalArrivalMs = AtomicLong(-1) // -1 means uninitialized
    
    private val lastAccessMs = AtomicLong(System.currentTimeMillis())
    
    /**
     * Try to acquire a permit.
     * GCRA uses virtual scheduling: tracks when resources become available.
     */
    override fun tryAcquire(tokens: Int): RateLimitDecision {
        val nowMs = System.currentTimeMillis()
        // Recorded before the decision, so rejected calls also keep the limiter from counting as
        // idle.
        lastAccessMs.set(nowMs)
        
        val increment = emissionIntervalMs * tokens
        
        while (true) {
            val current = theoreticalArrivalMs.get()
            
            // First request. One asking for more tokens than the whole burst goes on to the check
            // below, which refuses it.
            if (current < 0 && increment <= burstToleranceMs + emissionIntervalMs) {
                val newTat = nowMs + increment
                // Only one thread moves TAT off -1. A losing thread reloads and takes the normal
                // path below.
                if (theoreticalArrivalMs.compareAndSet(current, newTat)) {
                    return RateLimitDecision.Allowed(
                        remaining = burst - 1,
                        resetAt = Instant.ofEpochMilli(newTat),
                        limit = burst
                    )
                }
                // CAS failed, retry
                continue
            }
            
            // Calculate the new theoretical arrival time
            val tat = maxOf(current, nowMs)
            // Taking the later of TAT and now means idle time never banks more than the burst
            // tolerance.
            val newTat = tat + increment
            
            // Check if this request would exceed burst
            val allowTime = newTat - burstToleranceMs - emissionIntervalMs
            
            // Every token of this request counts: for one token allowTime is tat - burstToleranceMs.
            // With interval 100 and tolerance 400, five calls at t=0 push TAT to 500, and a sixth
            // gets allowTime 100, so it waits 100 ms.
            if (nowMs < allowTime) {
                // Rate exceeded
                val retryAfterMs = allowTime - nowMs
                // No CAS on this path, so a rejection leaves TAT unchanged and consumes nothing.
                return RateLimitDecision.Rejected(
                    retryAfterMs = retryAfterMs,
                    resetAt = Instant.ofEpochMilli(tat),
                    limit = burst,
                    reason = "Rate limit exceeded (GCRA)"
                )
            }
            
            // Allowed (for up to 'tokens'), update TAT
            if (theoreticalArrivalMs.compareAndSet(current, newTat)) {
                // Calculate remaining
                val delay = maxOf(0L, newTat - nowMs - increment)
                // Delay excludes this request's increment. In the example above, the five calls
                // report 4, 3, 2, 1 and 0.
                val remaining = ((burstToleranceMs - delay) / emissionIntervalMs).toInt()
                    .coerceIn(0, burst - 1)
                
                return RateLimitDecision.Allowed(
                    remaining = remaining,
                    resetAt = Instant.ofEpochMilli(newTat),
                    limit = burst
                )
            }
            // Update failed, retry
        }
    }
    
    /**
     * Get current state.
     */
    override fun getState(): BucketState {
        val nowMs = System.currentTimeMillis()
        val tat = theoreticalArrivalMs.get()
        
        // Calculate current capacity (0 to burst)
        val available = if (tat < 0) {
            burst.toDouble()
        } else {
            val delay = maxOf(0L, tat - nowMs)
            ((burstToleranceMs - delay).toDouble() / emissionIntervalMs)
                .coerceIn(0.0, burst.toDouble())
        }
        
        return BucketState(
            type = Algorithm.GCRA,
            available = available,
            capacity = burst.toDouble(),
            fillRate = ratePerSecond,
            lastActivityMs = lastAccessMs.get()
        )
    }
    
    /**
     * Check if this limiter is idle.
     */
    override fun isIdle(idleThresholdMs: Long): Boolean =
        System.currentTimeMillis() - lastAccessMs.get() > idleThresholdMs
    
    /**
     * Reset this limiter.
     */
    override fun reset() {
        // The next call takes the first-request path. lastAccessMs is left unchanged.
        theoreticalArrivalMs.set(-1)
    }
}
