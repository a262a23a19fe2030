/*
 * Carries a name and a category. Both lack defaults, so kotlinx decoding fails if either is
 * missing.
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateEnvironmentRequest(
    val name: String,
    val category: String
)
