/*
 * Serializable pairing of a project string with its list of category strings.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
data class TokenGrantView(
    val project: String,
    val categories: List<String>,
)
