package com.brinoza.security.gate

import kotlinx.serialization.Serializable

/**
 * Validation result describing a caller's identity, role, capabilities and access list.
 */
@Serializable
public data class GateValidation(
    val id: String,
    val email: String,
    val role: String,
    val capabilities: List<String>,
    val accessList: List<String>,
    val founder: Boolean,
    val agent: AgentIdentity? = null,
) {
    /** Local gate check. Founder bypasses everything. Default-deny otherwise. */
    fun hasCapability(capability: String): Boolean = founder || capability in capabilities

    /** Local gate check. Founder bypasses everything. Default-deny otherwise. */
    fun hasAccess(access: String): Boolean = founder || access in accessList
}
