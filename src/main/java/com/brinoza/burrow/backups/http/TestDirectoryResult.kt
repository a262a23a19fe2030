/*
 * Serializable result of checking a directory; free space may be null, and error defaults to null.
 */
package com.brinoza.burrow.backups.http

import kotlinx.serialization.Serializable

@Serializable
data class TestDirectoryResult(
    val ok: Boolean,
    val directory: String,
    val freeBytes: Long?,
    val error: String? = null,
)
