package com.brinoza.burrow.machines.persistence

import org.jetbrains.exposed.sql.Table

/**
 * CIDR allowlist entries for machines.
 */
object MachineIpAllowlistTable : Table("machine_ip_allowlist") {
    val id = uuid("id")
    /**
     * 43 characters fits the longest IPv6 CIDR text: 39 for the address plus "/128". Unique, so
     * adding a block already on the list is skipped.
     */
    val cidr = varchar("cidr", 43).uniqueIndex()
    val label = varchar("label", 80).nullable()
    val addedAt = long("added_at")
    val addedBy = varchar("added_by", 64).nullable()
    override val primaryKey = PrimaryKey(id)
}
