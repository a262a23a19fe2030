package com.brinoza.burrow.audit.http

import kotlinx.serialization.Serializable

/** Wire shape for a list response. */
@Serializable
public data class AuditListView(
    val events: List<AuditEntryView>,
    val total: Long,
)
