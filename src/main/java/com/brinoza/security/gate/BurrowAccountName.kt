/*
 * Carries an account's id, username and avatar; avatar may be omitted when decoding.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowAccountName(
    val id: String,
    val username: String,
    val avatar: String = "",
)
