/*
 * Serializable payload holding one boolean that reports whether a claim exists.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes the flag under the key "claimed".
 */
@Serializable
data class ClaimStatus(val claimed: Boolean)
