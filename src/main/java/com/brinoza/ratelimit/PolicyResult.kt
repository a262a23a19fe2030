/*
 * Records the decision one named policy reached for one client key.
 */
package com.brinoza.ratelimit

data class PolicyResult(
    val policy: String,
    val key: String,
    val decision: RateLimitDecision
)
