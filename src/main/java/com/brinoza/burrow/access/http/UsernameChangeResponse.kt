package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

/**
 * Response body returned after a username change.
 *
 * @property username New account username.
 */
@Serializable
data class UsernameChangeResponse(
    val username: String,
)
