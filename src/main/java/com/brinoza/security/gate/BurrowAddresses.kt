/*
 * Serializable wrapper for a list of address strings; decoding fails if addresses is missing.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowAddresses(val addresses: List<String>)
