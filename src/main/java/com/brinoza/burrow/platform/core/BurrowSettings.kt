/*
 * Immutable snapshot of settings values; displayName, remoteAccessPort, customDomain and acmeEmail
 * may be null, and certMode and timeFormat are unvalidated strings.
 */
package com.brinoza.burrow.platform.core

data class BurrowSettings(
    val displayName: String?,
    val autoUpdate: Boolean,
    val restrictToLocalNetwork: Boolean,
    val relayEnabled: Boolean,
    val remoteAccessPort: Int?,
    val requireMachineApproval: Boolean,
    val machineTokenTtlMinutes: Int,
    val machineIpAllowlistEnabled: Boolean,
    val customDomain: String?,
    val certMode: String,
    val acmeEmail: String?,
    val timeFormat: String,
)
