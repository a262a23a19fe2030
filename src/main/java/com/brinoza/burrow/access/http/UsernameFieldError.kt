package com.brinoza.burrow.access.http

import com.brinoza.security.gate.UsernameRefusal
import kotlinx.serialization.Serializable

/**
 * Field-level error for a username: [code] names the refusal and
 * [message] carries the matching human-facing line.
 */
@Serializable
data class UsernameFieldError(
    val code: UsernameRefusal,
    val message: String,
)
