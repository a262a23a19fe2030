/*
 * Serializable registration payload of token and public key; name defaults to null when absent.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val token: String,
    val publicKey: String,
    val name: String? = null,
)
