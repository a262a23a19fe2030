package com.brinoza.security.gate

import kotlinx.serialization.Serializable

/** The list of role rows. */
@Serializable
data class BurrowRoleList(
    val roles: List<BurrowRoleView>,
)
