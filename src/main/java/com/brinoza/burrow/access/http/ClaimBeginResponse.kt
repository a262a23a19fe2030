/*
 * Serializable response body that holds one string field named next.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable
data class ClaimBeginResponse(val next: String)
