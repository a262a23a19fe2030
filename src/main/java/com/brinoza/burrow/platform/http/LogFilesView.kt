/*
 * Groups log file entries under a directory string with a total byte count, serializable as one
 * value.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

@Serializable
data class LogFilesView(
    val directory: String,
    val files: List<LogFileView>,
    val totalBytes: Long,
)
