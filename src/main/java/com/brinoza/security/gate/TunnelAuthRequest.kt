/*
 * Serializable request carrying a slug, timestamp, nonce and signature; no field has a default, so
 * decoding fails if any is missing.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class TunnelAuthRequest(
    val slug: String,
    val timestamp: Long,
    val nonce: String,
    val signature: String
)
