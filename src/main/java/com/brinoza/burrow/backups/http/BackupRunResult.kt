/*
 * Serializable backup-run outcome: name, sizeBytes and error default to null when not supplied.
 */
package com.brinoza.burrow.backups.http

import kotlinx.serialization.Serializable

@Serializable
public data class BackupRunResult(
    public val ok: Boolean,
    public val name: String? = null,
    public val sizeBytes: Long? = null,
    public val error: String? = null,
)
