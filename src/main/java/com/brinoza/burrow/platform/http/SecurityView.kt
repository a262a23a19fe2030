/*
 * Serializable snapshot of machine approval, token lifetime in minutes and IP allowlist settings,
 * with allowed entries and recent machine IPs.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

@Serializable
data class SecurityView(
    val requireMachineApproval: Boolean,
    val machineTokenTtlMinutes: Int,
    val machineIpAllowlistEnabled: Boolean,
    val allowedIps: List<AllowedIpView>,
    val recentMachineIps: List<String>,
)
