/*
 * Maps the bootstrap_tokens table through Exposed: each row is one token, keyed by a UUID and
 * findable by a unique hash, with expiry, use and creation times plus an optional encrypted copy.
 */
package com.brinoza.burrow.machines.persistence

import org.jetbrains.exposed.sql.Table

object BootstrapTokensTable : Table("bootstrap_tokens") {
    val id = uuid("id")
    /**
     * The unique index lets no two rows share a hash, so a duplicate insert fails.
     */
    val tokenHash = varchar("token_hash", 64).uniqueIndex()
    val name = varchar("name", 255)
    val expiresAt = long("expires_at")
    val usedAt = long("used_at").nullable()
    val usedByMachineId = uuid("used_by_machine_id").nullable()
    val createdAt = long("created_at")
    /** Encrypted original token, with its wrapped data key and key version. */
    val tokenCiphertext = binary("token_ct").nullable()
    val tokenWrappedDek = binary("token_dek").nullable()
    val tokenKeyVersion = integer("token_key_version").nullable()
    override val primaryKey = PrimaryKey(id)
}
