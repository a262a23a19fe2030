package com.brinoza.burrow.machines.persistence

import org.jetbrains.exposed.sql.Table

object MachinesTable : Table("machines") {
    val id = uuid("id")

    val name = varchar("name", 255)

    val publicKey = varchar("public_key", 64).uniqueIndex()

    val kind = varchar("kind", 16).default("standard")

    /**
     * Rows inserted without these values start approved and enabled.
     */
    val approved = bool("approved").default(true)

    val enabled = bool("enabled").default(true)

    val createdAt = long("created_at")

    val lastSeenAt = long("last_seen_at").nullable()

    /**
     * 45 characters fits the longest textual IPv6 address, one ending in a dotted IPv4 part.
     */
    val lastSeenIp = varchar("last_seen_ip", 45).nullable()

    // Null for machines that do not expire.
    val expiresAt = long("expires_at").nullable()

    val machineTokenId = uuid("machine_token_id").nullable()

    // Set once the expiry of this machine has been audited.
    val expiredAuditedAt = long("expired_audited_at").nullable()

    override val primaryKey = PrimaryKey(id)
}
