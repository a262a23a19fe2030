/*
 * Holds a status string and a service name as one value that kotlinx.serialization can encode and
 * decode.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(
    val status: String,
    val service: String,
)
