/*
 * Serializable request body that carries a single verifier string, encoded and decoded through
 * kotlinx.serialization.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable
data class ClaimBeginRequest(val verifier: String)
