/*
 * Pairs a client key with its count of rejected requests.
 */
package com.brinoza.ratelimit

data class OffenderMetrics(
    val key: String,
    val rejectionCount: Long
)
