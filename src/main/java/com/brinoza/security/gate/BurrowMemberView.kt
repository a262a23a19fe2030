package com.brinoza.security.gate

import kotlinx.serialization.Serializable

/**
 * One row in a Burrow's roster.
 */
@Serializable
data class BurrowMemberView(
    val accountId: String? = null,
    val email: String,
    val username: String = "",
    val avatar: String = "",
    val roleId: String? = null,
    val roleName: String = "",
    val owner: Boolean = false,
    val pending: Boolean = false,
    val since: Long = 0L,
    val disabled: Boolean = false,
    val disabledAt: Long = 0L
)
