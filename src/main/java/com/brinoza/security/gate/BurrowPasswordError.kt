/*
 * Serializable record pairing a PasswordRefusal code with a field name and message.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowPasswordError(
    val code: PasswordRefusal,
    val field: String,
    val message: String,
)
