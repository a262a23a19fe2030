/*
 * Holds one audited event as an immutable record: actor, action code, severity, outcome and
 * optional target, network and geo data.
 */
package com.brinoza.burrow.audit.events

import java.util.UUID

/**
 * Only geo has a default, so callers may leave it out; all other fields must be supplied.
 */
data class AuditEntry(
    val id: UUID,
    val at: Long,
    val actor: AuditActor,
    val actionCode: String,
    val severity: AuditSeverity,
    val outcome: AuditOutcome,
    val target: AuditTarget?,
    val sourceIp: String?,
    val clientChannel: String?,
    val summary: String,
    val details: Map<String, String>,
    val geo: AuditGeo? = null
)
