/*
 * Records each rate-limit violation as one inserted row in the violations table, opening its own
 * transaction per call. Key, policy, violation count and the optional ip, user id and path are
 * copied straight into columns, and an optional escalation action is reduced to a short text
 * label.
 */
package com.brinoza.ratelimit

import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Logs rate-limit violations and escalation actions into [RateLimitViolationsTable].
 */
class RateLimitViolationLogger {
    fun logViolation(
        key: String,
        policy: String,
        ip: String?,
        userId: String?,
        path: String?,
        violationCount: Int,
        action: EscalationAction?
    ) {
        transaction {
            RateLimitViolationsTable.insert {
                it[RateLimitViolationsTable.key] = key
                it[RateLimitViolationsTable.policy] = policy
                it[RateLimitViolationsTable.ip] = ip
                it[RateLimitViolationsTable.userId] = userId
                it[RateLimitViolationsTable.path] = path
                it[RateLimitViolationsTable.violationCount] = violationCount
                // A null action is stored as null; otherwise the matched case becomes its label,
                // so Lockout is stored as "lockout".
                it[RateLimitViolationsTable.action] = action?.let { escalationAction -> when (escalationAction) {
                    is EscalationAction.AlertOnly -> "alert"
                    is EscalationAction.Delay -> "delay"
                    is EscalationAction.RequireCaptcha -> "captcha"
                    is EscalationAction.Lockout -> "lockout"
                    is EscalationAction.Ban -> "ban"
                }}
            }
        }
    }
}
