/*
 * Holds an agent's id and name as a kotlinx-serializable value; both fields are required.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class AgentIdentity(
    val id: String,
    val name: String,
)
