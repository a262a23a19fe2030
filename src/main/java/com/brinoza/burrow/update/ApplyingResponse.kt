/*
 * Serializable data pairing a message text with a version string.
 */
package com.brinoza.burrow.update

import kotlinx.serialization.Serializable

@Serializable
data class ApplyingResponse(
    val message: String,
    val version: String
)
