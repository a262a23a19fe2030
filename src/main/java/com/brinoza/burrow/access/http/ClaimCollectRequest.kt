/*
 * Serializable request body with one verifier string, the same shape as ClaimBeginRequest.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable
data class ClaimCollectRequest(val verifier: String)
