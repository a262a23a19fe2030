/*
 * Wraps a single username string in a serializable record with one field.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowUsernameChange(val username: String)
