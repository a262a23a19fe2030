package com.brinoza.security.gate

import kotlinx.serialization.Serializable

/**
 * Why the gate refused a new username; the gate sends the enum name.
 */
@Serializable
enum class UsernameRefusal {
    INVALID_USERNAME,
    USERNAME_TAKEN,
}
