package com.brinoza.burrow.machines.persistence

import org.jetbrains.exposed.sql.Table

/**
 * Nonces already seen, with the time each was seen.
 */
object MachineNoncesTable : Table("machine_nonces") {
    val nonce = varchar("nonce", 64)
    val seenAt = long("seen_at")
    /**
     * Because nonce is the primary key, inserting a nonce that was already seen fails.
     */
    override val primaryKey = PrimaryKey(nonce)
}
