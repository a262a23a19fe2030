package com.brinoza.ratelimit

import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.timestamp
import java.time.Instant

/**
 * Database table for rate limit violations.
 *
 * @property id The unique identifier for the violation.
 * @property key The rate limit key that was violated.
 * @property policy The policy name.
 * @property ip The IP address.
 * @property userId The user ID.
 * @property path The request path.
 * @property violationCount The number of violations for this key.
 * @property action The action taken.
 * @property createdAt The creation timestamp.
 */
internal object RateLimitViolationsTable : Table("rate_limit_violations") {
    /**
     * Auto-increment key: every recorded violation is a new row, so one rate limit key can appear
     * many times.
     */
    val id = long("id").autoIncrement()
    val key = varchar("key", 255)
    val policy = varchar("policy", 64)
    /**
     * 45 characters fits the longest textual IPv6 address, including the IPv4-mapped form.
     */
    val ip = varchar("ip", 45).nullable()
    val userId = varchar("user_id", 64).nullable()
    val path = varchar("path", 512).nullable()
    val violationCount = integer("violation_count")
    val action = varchar("action", 32).nullable()
    val createdAt = timestamp("created_at").clientDefault { Instant.now() }

    override val primaryKey = PrimaryKey(id)

    init {
        // Non-unique because the same key, IP or user repeats across violation rows.
        index(isUnique = false, createdAt)
        index(isUnique = false, key)
        index(isUnique = false, ip)
        index(isUnique = false, userId)
    }
}
