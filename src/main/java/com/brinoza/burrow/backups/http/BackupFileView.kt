package com.brinoza.burrow.backups.http

import kotlinx.serialization.Serializable

/** A backup archive file: its name, when it was taken, and its size. */
@Serializable
public data class BackupFileView(
    val name: String,
    val takenAt: Long,
    val sizeBytes: Long,
)
