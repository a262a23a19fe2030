/*
 * One stored backup, described by its name, when it was taken and its size in bytes.
 */
package com.brinoza.burrow.backups.model

data class BackupFile(
    val name: String,
    val takenAt: Long,
    val sizeBytes: Long,
)
