package com.brinoza.ratelimit

/**
 * Internal state of a bucket for metrics and debugging.
 */
data class BucketState(
    val type: Algorithm,
    val available: Double,
    val capacity: Double,
    val fillRate: Double,
    val lastActivityMs: Long
)
