/*
 * Holds one rejection: its time, policy name, key and reason.
 */
package com.brinoza.ratelimit

import java.time.Instant

data class RejectionRecord(val timestamp: Instant, val policy: String, val key: String, val reason: String)
