package com.brinoza.ratelimit

import java.time.Instant

/**
 * Represents the outcome of a rate limit check.
 */
sealed class RateLimitDecision {

    /**
     * Request is allowed under the current rate limit.
     *
     * @property remaining Number of capacity units remaining after this request
     * @property resetAt Timestamp when the limit resets
     * @property limit Maximum capacity
     */

    data class Allowed(
        val remaining: Int,
        val resetAt: Instant,
        val limit: Int
    ) : RateLimitDecision()

    /**
     * Request is rejected due to rate limit exceeded.
     *
     * @property retryAfterMs Milliseconds to wait before retrying
     * @property resetAt Timestamp when sufficient capacity will be available
     * @property limit Current rate limit threshold
     * @property reason Human-readable reason for rejection
     */
    data class Rejected(
        val retryAfterMs: Long,
        val resetAt: Instant,
        val limit: Int,
        val reason: String = "Rate limit exceeded"
    ) : RateLimitDecision()

    /**
     * The class is sealed with only Allowed and Rejected, so exactly one of these checks is true
     * for any decision.
     */
    fun isAllowed(): Boolean = this is Allowed
    fun isRejected(): Boolean = this is Rejected
}
