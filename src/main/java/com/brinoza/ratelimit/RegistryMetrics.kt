/*
 * Serializable snapshot of registry counters, with a derived hit rate.
 */
package com.brinoza.ratelimit

import kotlinx.serialization.Serializable

/**
 * Metrics for the bucket registry.
 */
@Serializable
data class RegistryMetrics(
    val bucketCount: Int,
    val hits: Long,
    val misses: Long,
    val evictions: Long,
    val creations: Long,
) {
    /**
     * No lookups yields 0.0, so there is no division by zero; 3 hits and 1 miss give 0.75.
     */
    val hitRate: Double get() = if (hits + misses > 0) hits.toDouble() / (hits + misses) else 0.0
}
