package com.brinoza.burrow.machines.access

/** The CIDR allow-list for machine requests. Implemented by MachineIpAllowlistStore. */
interface MachineIpAllowlist {
    fun list(): List<AllowedIp>
    fun add(cidr: String, label: String?, addedAt: Long, addedBy: String?): AllowedIp?
    fun remove(id: String): Boolean
}
