/*
 * Maps lockout rows: one per key, each with an expiry time and reason.
 */
package com.brinoza.ratelimit

import java.time.Instant
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.timestamp

object RateLimitLockoutsTable : Table("rate_limit_lockouts") {
    val key = varchar("key", 255)
    val expiresAt = timestamp("expires_at")
    val reason = varchar("reason", 512)
    val createdAt = timestamp("created_at").default(Instant.now())

    override val primaryKey = PrimaryKey(key)

    init {
        // Passing false makes this index non-unique, so many lockouts may share one expiry.
        index(false, expiresAt)
    }
}
