/*
 * Serializable reply holding a PEM chain, a notAfter value or an error; every field has a default,
 * so absent keys still decode.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class RelayCertResponse(
    val fullchainPem: String? = null,
    val notAfter: Long = 0L,
    val error: String? = null
)
