/*
 * Serializable response with one avatar string, required when decoding because it has no default.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable
data class AvatarChangeResponse(
    val avatar: String,
)
