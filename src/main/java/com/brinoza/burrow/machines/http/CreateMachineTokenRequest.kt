/*
 * Serializable request body for creating a machine token; only name and both lifetimes are
 * required, and every other field takes its default when absent.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateMachineTokenRequest(
    val name: String,
    val description: String = "",
    val grants: List<TokenGrantView> = emptyList(),
    val tokenLifetimeSeconds: Long,
    val machineLifetimeSeconds: Long,
    val sourceCidr: String? = null,
    val hostnamePattern: String? = null,
    val namePattern: String? = null,
)
