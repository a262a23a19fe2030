/*
 * Serializable error pairing a PasswordRefusal code with the name of the field it concerns and a
 * message.
 */
package com.brinoza.burrow.access.http

import com.brinoza.security.gate.PasswordRefusal
import kotlinx.serialization.Serializable

@Serializable
data class PasswordFieldError(
    val code: PasswordRefusal,
    val field: String,
    val message: String,
)
