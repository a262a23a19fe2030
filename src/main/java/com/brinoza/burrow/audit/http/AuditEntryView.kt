package com.brinoza.burrow.audit.http

import kotlinx.serialization.Serializable

/** One audit entry as exposed over HTTP. */
@Serializable
data class AuditEntryView(
    val at: Long,
    val actorType: String,
    val actorName: String,
    val action: String,
    val severity: String,
    val outcome: String,
    val targetType: String?,
    val targetName: String?,
    val summary: String,
    val sourceIp: String?,
    val clientChannel: String?,
    /** Geo attribution; null when absent. */
    val geo: AuditGeoView? = null,
)
