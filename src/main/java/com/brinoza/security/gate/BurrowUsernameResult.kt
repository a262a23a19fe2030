/*
 * Serializable payload, visible only inside this module, carrying a single username string.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
internal data class BurrowUsernameResult(
    val username: String,
)
