package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

/**
 * Request body carrying the new order of projects.
 */
@Serializable
data class ReorderProjectsRequest(
    val order: List<String>,
)
