package com.brinoza.ratelimit

import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

/**
 * Token bucket rate limiter
 *
 * Uses lock-free compare-and-swap on an [AtomicReference] for thread-safe operations.
 *
 * Algorithm:
 * - Maintains tokens in bucket up to capacity
 * - Refills tokens at constant rate
 * - Consumes tokens for each allowed request
 * - Rejects if insufficient tokens
 *
 * @property capacity Maximum number of tokens (burst size)
 * @property refillRate Tokens added per second
 */
class TokenBucketRateLimiter(
    private val capacity: Int,
    private val refillRate: Double
) : Limiter {

    /**
     * Immutable snapshot swapped as a whole, so tokens and both timestamps always change together
     * under one compare-and-set.
     */
    private data class State(
        val tokens: Double,
        val lastRefillTime: Long,
        val lastActivityTime: Long
    )

    private val state = AtomicReference(
        State(
            tokens = capacity.toDouble(),
            lastRefillTime = System.currentTimeMillis(),
            lastActivityTime = System.currentTimeMillis()
        )
    )

    override fun tryAcquire(permits: Int): RateLimitDecision {
        /**
         * Read once, so every retry of the loop below uses the same timestamp and only re-reads
         * the state.
         */
        val now = System.currentTimeMillis()

        while (true) {
            val current = state.get()
            // Refill is computed lazily from elapsed time. For example, 500 ms at 4 tokens/s adds
            // 2 tokens.
            val timeSinceRefill = (now - current.lastRefillTime) / 1000.0
            val tokensToAdd = timeSinceRefill * refillRate
            // Capped so idle time never builds up more than capacity, which bounds any burst.
            val currentTokens = min(capacity.toDouble(), current.tokens + tokensToAdd)

            if (currentTokens >= permits) {
                val newTokens = currentTokens - permits
                val newState = State(
                    tokens = newTokens,
                    lastRefillTime = now,
                    lastActivityTime = now
                )

                // AtomicReference compares by identity. If another thread swapped in a new State
                // since the get(), this fails and the loop recomputes from that state.
                if (state.compareAndSet(current, newState)) {
                    // Time until the bucket is full again. For example, capacity 10, 6 tokens
                    // left, 2 tokens/s gives 2000 ms.
                    val timeToFullMs = ((capacity - newTokens) / refillRate * 1000).toLong()
                    return RateLimitDecision.Allowed(
                        remaining = newTokens.toInt(),
                        resetAt = Instant.ofEpochMilli(now + timeToFullMs),
                        limit = capacity
                    )
                }
                // CAS failed, retry
            } else {
                val tokensNeeded = permits - currentTokens
                // For example, needing 3 permits with 1.5 tokens at 0.5 tokens/s gives 3000 ms.
                val retryAfterMs = (tokensNeeded / refillRate * 1000).toLong()
                val timeToFullMs = ((capacity - currentTokens) / refillRate * 1000).toLong()

                val newState = current.copy(
                    tokens = currentTokens,
                    lastRefillTime = now,
                    lastActivityTime = now
                )
                // Stores the refilled count with the new refill time, so elapsed time is not
                // counted twice. If this fails, the other thread's state is kept and the rejection
                // stands.
                state.compareAndSet(current, newState)

                return RateLimitDecision.Rejected(
                    retryAfterMs = retryAfterMs,
                    resetAt = Instant.ofEpochMilli(now + timeToFullMs),
                    limit = capacity,
                    reason = "Rate limit exceeded (Token Bucket: ${currentTokens.toInt()}/$capacity tokens)"
                )
            }
        }
    }

    /**
     * Read-only: the lazy refill is computed for reporting but never written back.
     */
    override fun getState(): BucketState {
        val now = System.currentTimeMillis()
        val current = state.get()
        val timeSinceRefill = (now - current.lastRefillTime) / 1000.0
        val tokensToAdd = timeSinceRefill * refillRate
        val currentTokens = min(capacity.toDouble(), current.tokens + tokensToAdd)

        return BucketState(
            type = Algorithm.TOKEN_BUCKET,
            available = currentTokens,
            capacity = capacity.toDouble(),
            fillRate = refillRate,
            lastActivityMs = current.lastActivityTime
        )
    }

    override fun reset() {
        val now = System.currentTimeMillis()
        state.set(
            State(
                tokens = capacity.toDouble(),
                lastRefillTime = now,
                lastActivityTime = now
            )
        )
    }

    /**
     * True only when the last acquire attempt, allowed or rejected, is older than thresholdMs.
     */
    override fun isIdle(thresholdMs: Long): Boolean {
        val now = System.currentTimeMillis()
        val timeSinceActivity = now - state.get().lastActivityTime
        return timeSinceActivity > thresholdMs
    }

    companion object {
        /**
         * Create token bucket from burst size and rate
         *
         * @param burstSize Maximum tokens (burst capacity)
         * @param rate Tokens per second (sustained rate)
         * @return Rate limiter instance
         */
        fun create(burstSize: Int, rate: Double): TokenBucketRateLimiter {
            require(burstSize > 0) { "Burst size must be positive" }
            // A positive rate keeps the divisions by refillRate in tryAcquire finite.
            require(rate > 0) { "Rate must be positive" }
            return TokenBucketRateLimiter(burstSize, rate)
        }

        /**
         * Create from limit and window with configurable burst multiplier
         *
         * @param limit Maximum requests allowed
         * @param windowMs Time window
         * @param burstMultiplier Temporary overage multiplier (default: 2.0x)
         * @return Rate limiter instance
         */
        fun createFromWindow(
            limit: Int,
            windowMs: Int,
            burstMultiplier: Double = 2.0
        ): TokenBucketRateLimiter {
            require(limit > 0) { "Limit must be positive" }
            require(windowMs > 0) { "Window must be positive" }

            // Tokens per second, the unit refillRate is in.
            val rate = limit * 1000.0 / windowMs

            // Formula: burst = (limit * multiplier / windowMs) * 10
            // Apply bounds: burst >= max(1, limit / windowMs), burst <= full limit
            val baseBurst = (limit * burstMultiplier / windowMs * 10).toInt()
            // Integer division makes the lower bound at most limit, because windowMs is at least
            // 1, and limit is at least 1, so coerceIn always gets 1 <= min <= max and a burst is
            // never 0. For example, limit 100, window 1000 ms and multiplier 2.0 give 2, kept as 2.
            val burst = baseBurst.coerceIn(
                minimumValue = maxOf(1, limit / windowMs),
                maximumValue = limit
            )

            return TokenBucketRateLimiter(burst, rate)
        }
    }
}
