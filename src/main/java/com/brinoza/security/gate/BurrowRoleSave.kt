package com.brinoza.security.gate

import kotlinx.serialization.Serializable

/** A role save body. */
@Serializable
data class BurrowRoleSave(
    val id: String? = null,
    val name: String,
    val capabilities: List<String>,
)
