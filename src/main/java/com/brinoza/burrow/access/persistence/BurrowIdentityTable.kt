/*
 * Defines the burrow_identity columns that the repository reads and writes, keyed on an integer
 * id.
 */
package com.brinoza.burrow.access.persistence

import org.jetbrains.exposed.sql.Table

/**
 * Database representation of the local burrow identity.
 */
object BurrowIdentityTable : Table("burrow_identity") {
    val id = integer("id")
    val slug = varchar("slug", length = 64)
    val handoffSecret = text("handoff_secret")
    val ownerAccountId = varchar("owner_account_id", length = 64)
    val claimedAt = long("claimed_at")

    /**
     * The repository always inserts id 1 under this key.
     */
    override val primaryKey: PrimaryKey = PrimaryKey(id)
}
