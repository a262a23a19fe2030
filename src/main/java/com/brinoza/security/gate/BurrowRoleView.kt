package com.brinoza.security.gate

import kotlinx.serialization.Serializable

/** A serializable role with its capabilities, `seeded` flag and member count. */
@Serializable
data class BurrowRoleView(
    val id: String,
    val name: String,
    val capabilities: List<String>,
    val seeded: Boolean,
    val memberCount: Int,
)
