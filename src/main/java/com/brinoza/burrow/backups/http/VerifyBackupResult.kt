package com.brinoza.burrow.backups.http

import kotlinx.serialization.Serializable

/**
 * Result of a backup verification run.
 */
@Serializable
data class VerifyBackupResult(
    val ok: Boolean,
    val usedStoredPassphrase: Boolean,
    val takenAt: Long? = null,
    val burrowVersion: String? = null,
    val pgMajor: Int? = null,
    val tables: Int? = null,
    val keyringPresent: Boolean? = null,
    val error: String? = null,
)
