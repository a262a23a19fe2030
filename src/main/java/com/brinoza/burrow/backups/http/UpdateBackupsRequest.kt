/*
 * Serializable backup settings update; directory defaults to null when it is missing from the
 * input.
 */
package com.brinoza.burrow.backups.http

import kotlinx.serialization.Serializable

@Serializable
data class UpdateBackupsRequest(
    val enabled: Boolean,
    val intervalMinutes: Int,
    val keep: Int,
    val directory: String? = null,
)
