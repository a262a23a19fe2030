/*
 * Holds allowed and rejected totals, a rejection rate, per-policy and per-offender breakdowns,
 * escalation counts and recent rejections.
 */
package com.brinoza.ratelimit

data class MetricsSnapshot(
    val totalAllowed: Long,
    val totalRejected: Long,
    val rejectionRate: Double,
    val byPolicy: Map<String, PolicyMetrics>,
    val topOffenders: List<OffenderMetrics>,
    val escalations: Map<String, Long>,
    val recentRejections: List<RejectionRecord>
)
