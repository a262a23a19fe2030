package com.brinoza.burrow.backups.http

import kotlinx.serialization.Serializable

/**
 * Request body for restoring a backup.
 *
 * `includeAuditLog` defaults to false.
 */
@Serializable
internal data class RestoreRequest(
    val passphrase: String,
    val includeAuditLog: Boolean = false,
)
