package com.brinoza.burrow.backups.http

import kotlinx.serialization.Serializable

/**
 * One event reported while a restore runs. Only [kind] is required; the
 * remaining fields are optional and left out of the output when null.
 */
@Serializable
data class RestoreEvent(
    val kind: String,
    val phase: String? = null,
    val done: Int? = null,
    val total: Int? = null,
    val projects: Int? = null,
    val secrets: Int? = null,
    val values: Int? = null,
    val includedAuditLog: Boolean? = null,
    val error: String? = null,
)
