/*
 * Decides whether a source IP passes the machine IP allowlist, matching stored CIDR entries only
 * while the setting turns enforcement on.
 */
package com.brinoza.burrow.machines.access

import com.brinoza.burrow.platform.core.SettingsStore
import com.brinoza.security.ip.CidrBlock
import com.brinoza.security.ip.IpAllowList

public class IpAccessPolicy(
    private val settings: SettingsStore,
    private val allowedIps: MachineIpAllowlist,
) {
    public sealed interface IpDecision {
        public data object NotEnforced : IpDecision

        public data object Allowed : IpDecision

        public data class Denied(
            val sourceIp: String?,
        ) : IpDecision
    }

    public fun check(sourceIp: String?): IpDecision {
        // When enforcement is off, no parsing is done and callers get NotEnforced, not Allowed.
        if (!settings.settings.machineIpAllowlistEnabled) return IpDecision.NotEnforced
        // The allowlist is reread and reparsed on every call, so edits apply immediately.
        val allowed = CidrBlock.parseAll(allowedIps.list().map { it.cidr })
        return if (IpAllowList(allowed).allows(sourceIp)) IpDecision.Allowed else IpDecision.Denied(sourceIp)
    }
}
