package com.brinoza.burrow.backups.http

import kotlinx.serialization.Serializable

/**
 * Request body for testing a backup directory.
 *
 * `directory` is the path to test; it is optional and defaults
 * to null.
 */
@Serializable
internal data class TestDirectoryRequest(
    val directory: String? = null,
)
