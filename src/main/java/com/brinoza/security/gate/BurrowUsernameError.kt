/*
 * Serializable error payload pairing a UsernameRefusal code with a text message.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowUsernameError(
    val code: UsernameRefusal,
    val message: String,
)
