/*
 * Immutable value wrapping one email string, encodable and decodable by kotlinx.serialization.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

@Serializable
data class EnableAcmeRequest(val email: String)
