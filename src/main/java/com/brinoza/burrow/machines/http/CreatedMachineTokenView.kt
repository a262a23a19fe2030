package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

/** includes remote code, or unavailable explanation. */
@Serializable
data class CreatedMachineTokenView(
    val id: String,
    val token: String,
    val expiresAt: Long,
    val machineLifetimeSeconds: Long,
    val code: String,
    val remoteCode: String? = null,
    val remoteUnavailable: String? = null,
)
