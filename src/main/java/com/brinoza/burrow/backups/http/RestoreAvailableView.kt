/*
 * Carries whether a restore is available, plus optional backup details or an error, as
 * serializable data.
 */
package com.brinoza.burrow.backups.http

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so input that lacks them still decodes.
 */
@Serializable
data class RestoreAvailableView(
    val available: Boolean,
    val name: String? = null,
    val takenAt: Long? = null,
    val burrowVersion: String? = null,
    val pgMajor: Int? = null,
    val error: String? = null,
)
