/*
 * Bundles backup settings, run status, listed backups with their sizes, and interval and keep
 * limits into one serializable object.
 */
package com.brinoza.burrow.backups.http

import kotlinx.serialization.Serializable

/**
 * The serializer is built from these properties, so BackupFileView must be serializable too, and
 * renaming a property renames its encoded key.
 */
@Serializable
data class BackupsView(
    val enabled: Boolean,
    val intervalMinutes: Int,
    val keep: Int,
    /** Resolved backup directory. */
    val directory: String,
    val isDefaultDirectory: Boolean,
    val hasPassphrase: Boolean,
    val passphraseSetAt: Long?,
    val lastRunAt: Long?,
    val lastSuccessAt: Long?,
    val lastError: String?,
    val nextRunAt: Long?,
    val backups: List<BackupFileView>,
    val totalBytes: Long,
    val freeBytes: Long?,
    /** Bounds for intervalMinutes/keep. */
    val minIntervalMinutes: Int,
    val maxIntervalMinutes: Int,
    val maxKeep: Int,
)
