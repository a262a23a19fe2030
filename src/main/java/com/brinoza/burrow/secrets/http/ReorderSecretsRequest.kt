package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

/**
 * Request body carrying the new order of secrets.
 */
@Serializable
data class ReorderSecretsRequest(
    val order: List<String>,
)
