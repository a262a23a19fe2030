package com.brinoza.security.gate

import kotlinx.serialization.Serializable

/**
 * Represents a request to remove a member from a burrow, identified by account id or email.
 */
@Serializable
data class BurrowMemberRemoval(
    val accountId: String? = null,

    val email: String? = null
)
