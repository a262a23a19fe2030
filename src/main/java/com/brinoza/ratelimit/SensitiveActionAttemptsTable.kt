/*
 * Exposed table storing an attempt count and an expiry for each subject and action.
 */
package com.brinoza.ratelimit

import org.jetbrains.exposed.sql.Table

internal object SensitiveActionAttemptsTable : Table("sensitive_action_attempts") {
    val subjectId = uuid("subject_id")
    val action = varchar("action", 64)
    val attempts = integer("attempts")
    val expiresAt = long("expires_at")
    /**
     * The composite key allows only one row per subject and action pair.
     */
    override val primaryKey = PrimaryKey(subjectId, action)
}
