package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

/**
 * Request body for a revert to `version`.
 *
 * `field` is optional and defaults to null.
 */
@Serializable
data class RevertRequest(
    val version: Int,
    val field: String? = null,
)
