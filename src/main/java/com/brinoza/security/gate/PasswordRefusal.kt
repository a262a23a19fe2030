package com.brinoza.security.gate

import kotlinx.serialization.Serializable

/**
 * Why the gate refused a new password; the gate sends the enum name.
 */
@Serializable
enum class PasswordRefusal {
    WEAK_PASSWORD,
    WRONG_PASSWORD,
}
