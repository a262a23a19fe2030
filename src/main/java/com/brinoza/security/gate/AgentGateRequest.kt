/*
 * Serializable record of one agent request with its signature and nonce; sourceIp may be absent.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class AgentGateRequest(
    val agentId: String,
    val action: String,
    val resource: List<String>,
    val timestamp: Long,
    val nonce: String,
    val signature: String,
    val sourceIp: String? = null,
)
