/*
 * Serializable response body with a single `next` string, visible only within its module.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable
internal data class SignedOutResponse(
    val next: String,
)
