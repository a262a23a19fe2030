/*
 * Serializable message carrying one relay domain string; it has no default, so decoding requires
 * it.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class RelayHello(
    val relayDomain: String
)
