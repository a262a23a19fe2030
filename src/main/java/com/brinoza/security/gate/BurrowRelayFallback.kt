/*
 * Serializable wrapper around one boolean fallback flag.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowRelayFallback(
    val fallback: Boolean,
)
