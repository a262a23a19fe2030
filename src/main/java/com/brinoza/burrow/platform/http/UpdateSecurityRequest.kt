/*
 * Serializable payload with an approval flag, a required token lifetime in minutes, and an
 * optional allowlist flag defaulting to null.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

@Serializable
data class UpdateSecurityRequest(
    val requireMachineApproval: Boolean,
    val machineTokenTtlMinutes: Int,
    val machineIpAllowlistEnabled: Boolean? = null,
)
