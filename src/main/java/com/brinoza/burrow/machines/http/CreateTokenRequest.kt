/*
 * Serializable token-creation request body whose only field, name, defaults to empty when omitted.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateTokenRequest(
    val name: String = "",
)
