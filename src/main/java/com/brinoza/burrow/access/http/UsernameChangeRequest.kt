package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

/**
 * Request body for changing the account username.
 *
 * @property username New account username.
 */
@Serializable
data class UsernameChangeRequest(
    val username: String,
)
