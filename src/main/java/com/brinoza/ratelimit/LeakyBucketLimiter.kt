package com.brinoza.ratelimit

import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

/**
 * Lock-free limiter. Each update swaps in a new immutable State through compareAndSet, retrying on
 * contention.
 */
class LeakyBucketLimiter(
    private val capacity: Int,
    private val drainRate: Double // tokens drained per second
) : Limiter {

    private data class State(
        val level: Double,        // current queue depth (0.0 to capacity)
        val lastLeakTime: Long,   // timestamp of last drain calculation (millis)
        val lastActivityTime: Long
    )

    private val state = AtomicReference(
        State(
            level = 0.0,
            lastLeakTime = System.currentTimeMillis(),
            lastActivityTime = System.currentTimeMillis()
        )
    )

    companion object {
        /**
         * Create a leaky bucket with custom depth and drain rate.
         *
         * @param depth Maximum queue depth (bucket capacity)
         * @param drainRate Tokens drained per second
         */
        fun create(depth: Int, drainRate: Double): LeakyBucketLimiter {
            // The constructor itself does not validate its arguments. Only these factories do.
            require(depth > 0) { "Queue depth must be positive" }
            require(drainRate > 0.0) { "Drain rate must be positive" }
            return LeakyBucketLimiter(depth, drainRate)
        }

        /**
         * Create a leaky bucket with limit/window semantics.
         * Computes drainRate = limit / windowSec, capacity = drainRate * burstSeconds (at least 1).
         *
         * @param limit Maximum requests in the window
         * @param windowSec Window size in seconds
         * @param burstSeconds Number of seconds of burst capacity (default 5)
         */
        fun createWithWindow(limit: Int, windowSec: Int, burstSeconds: Double = 5.0): LeakyBucketLimiter {
            require(limit > 0) { "Limit must be positive" }
            require(windowSec > 0) { "Window must be positive" }
            val drainRate = limit.toDouble() / windowSec
            // Example: limit 60 over 60 s gives 1.0/s and capacity 5. Limit 10 over 60 s gives
            // 0.167/s, so 0.83 truncates to 0 and is raised to 1.
            val capacity = (drainRate * burstSeconds).toInt().coerceAtLeast(1)
            return LeakyBucketLimiter(capacity, drainRate)
        }
    }

    override fun tryAcquire(permits: Int): RateLimitDecision {
        // Read once, so CAS retries use the same timestamp.
        val now = System.currentTimeMillis()
        while (true) {
            val current = state.get()

            // Calculate elapsed time and drain accordingly
            val elapsedMs = now - current.lastLeakTime
            val elapsedSec = elapsedMs / 1000.0
            val drained = elapsedSec * drainRate

            // Floored at zero, so idle time never banks extra room beyond an empty bucket.
            val levelAfterLeak = max(0.0, current.level - drained)
            val newLevel = levelAfterLeak + permits

            // Filling exactly to capacity is still allowed.
            if (newLevel <= capacity) {
                val newState = State(
                    level = newLevel,
                    lastLeakTime = now,
                    lastActivityTime = now
                )

                if (state.compareAndSet(current, newState)) {
                    // Truncated toward zero. Capacity 5 at level 2.5 gives 2.
                    val remaining = (capacity - newLevel).toInt()
                    // Time to drain from newLevel back to 0
                    val timeToEmptyMs = ((newLevel / drainRate) * 1000).toLong()
                    val resetAt = Instant.ofEpochMilli(now + timeToEmptyMs)
                    return RateLimitDecision.Allowed(
                        remaining = remaining,
                        resetAt = resetAt,
                        limit = capacity
                    )
                }
            } else {
                // Bucket is full — reject, still update lastLeakTime to avoid re-adding elapsed drain
                val overflow = newLevel - capacity
                // Level 4.5 plus 1 permit at capacity 5 overflows by 0.5. At 1.0/s that means a
                // 500 ms wait.
                val retryAfterMs = ((overflow / drainRate) * 1000).toLong()
                val timeToEmptyMs = ((levelAfterLeak / drainRate) * 1000).toLong()

                val newState = current.copy(level = levelAfterLeak, lastLeakTime = now, lastActivityTime = now)
                // The result is ignored. If another thread won the swap, its state stands and this
                // call is still rejected, without retrying.
                state.compareAndSet(current, newState)

                val resetAt = Instant.ofEpochMilli(now + timeToEmptyMs)
                return RateLimitDecision.Rejected(
                    retryAfterMs = retryAfterMs,
                    resetAt = resetAt,
                    limit = capacity,
                    reason = "Rate limit exceeded (Leaky Bucket: ${levelAfterLeak.toInt()}/$capacity queued)"
                )
            }
            // CAS failed, retry loop
        }
    }

    /**
     * Read-only: draining is computed but not stored.
     */
    override fun getState(): BucketState {
        val now = System.currentTimeMillis()
        val current = state.get()

        // Compute current level with draining applied
        val elapsedMs = now - current.lastLeakTime
        val elapsedSec = elapsedMs / 1000.0
        val drained = elapsedSec * drainRate
        val currentLevel = max(0.0, current.level - drained)

        // "tokens" = remaining capacity in queue
        val tokens = capacity - currentLevel

        return BucketState(
            type = Algorithm.LEAKY_BUCKET,
            available = tokens,
            capacity = capacity.toDouble(),
            fillRate = drainRate,
            lastActivityMs = current.lastActivityTime
        )
    }

    override fun reset() {
        val now = System.currentTimeMillis()
        state.set(
            State(
                level = 0.0,
                lastLeakTime = now,
                lastActivityTime = now
            )
        )
    }

    override fun isIdle(olderThanMs: Long): Boolean {
        val now = System.currentTimeMillis()
        val lastActivityTime = state.get().lastActivityTime
        // True only when more than olderThanMs has passed since the last tryAcquire or reset.
        return (now - lastActivityTime) > olderThanMs
    }
}
