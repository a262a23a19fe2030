/*
 * Describes one log file by its name, size in bytes, modification time and a current flag.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

@Serializable
data class LogFileView(
    val name: String,
    val sizeBytes: Long,
    val modifiedAt: Long,
    val current: Boolean,
)
