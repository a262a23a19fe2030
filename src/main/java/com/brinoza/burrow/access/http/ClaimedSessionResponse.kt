package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

/** Response with the claimed session token. */
@Serializable
data class ClaimedSessionResponse(
    val token: String,
)
