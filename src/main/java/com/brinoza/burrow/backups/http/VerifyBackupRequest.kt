package com.brinoza.burrow.backups.http

import kotlinx.serialization.Serializable

/**
 * Body of a backup verification request. The caller may supply the passphrase;
 * it may be omitted.
 */
@Serializable data class VerifyBackupRequest(val passphrase: String? = null)
