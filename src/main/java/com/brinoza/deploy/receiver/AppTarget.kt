/*
 * Describes one deployable app: its directory, service unit name and health URL.
 */
package com.brinoza.deploy.receiver

import java.io.File

data class AppTarget(
    val name: String,
    val directory: File,
    val unit: String,
    val healthUrl: String,
)
