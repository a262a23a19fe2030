/*
 * Immutable single-string value that kotlinx.serialization can encode and decode.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val error: String)
