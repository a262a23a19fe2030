/*
 * Pairs an email string with a role id as a kotlinx-serializable value.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowInvite(
    val email: String,
    val roleId: String,
)
