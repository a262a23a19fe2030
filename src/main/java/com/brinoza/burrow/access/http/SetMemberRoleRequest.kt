package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

/**
 * Request body for setting a member's role.
 *
 * @property accountId Account to assign the role to.
 * @property roleId Role to assign.
 */
@Serializable
data class SetMemberRoleRequest(
    val accountId: String,
    val roleId: String,
)
