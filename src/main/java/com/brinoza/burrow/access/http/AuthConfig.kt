/*
 * Serializable holder for a slug and login and API URL strings.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable
data class AuthConfig(
    val slug: String,
    val loginUrl: String,
    val apiUrl: String,
)
