package com.brinoza.security.gate

import kotlinx.serialization.Serializable

/**
 * Represents a request to change the role of an existing burrow member.
 */
@Serializable
data class BurrowMemberRoleChange(
    val accountId: String,

    val roleId: String,
)
