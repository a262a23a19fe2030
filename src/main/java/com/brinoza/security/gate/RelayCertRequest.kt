package com.brinoza.security.gate

import kotlinx.serialization.Serializable

/**
 * Request body carrying a certificate signing request.
 */
@Serializable
data class RelayCertRequest(
    /** PEM-encoded certificate signing request. */
    val csrPem: String,
)
