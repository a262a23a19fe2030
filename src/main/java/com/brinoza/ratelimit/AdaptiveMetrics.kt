/*
 * Serializable snapshot of a health state and multiplier, with p99 latency, error rate, and
 * request and error counts.
 */
package com.brinoza.ratelimit

import kotlinx.serialization.Serializable

@Serializable
public data class AdaptiveMetrics(
    val state: HealthState,
    val multiplier: Double,
    val p99LatencyMs: Long,
    val errorRate: Double,
    val requestCount: Long,
    val errorCount: Long,
)
