package com.brinoza.burrow.machines.persistence

import org.jetbrains.exposed.sql.Table

/**
 * Tokens are looked up by tokenHash; the encrypted-at-rest columns are nullable, so a row may hold
 * no recoverable copy of the token.
 */
object MachineTokensTable : Table("machine_tokens") {
    val id = uuid("id")

    // Hash of the bearer token. Unique, so a presented token maps to at most one row.
    val tokenHash = varchar("token_hash", 64).uniqueIndex()

    val name = varchar("name", 255)

    val description = text("description")

    val expiresAt = long("expires_at")

    // Non-null once the token has been revoked.
    val revokedAt = long("revoked_at").nullable()

    // Lifetime given to machines enrolled with this token.
    val machineLifetimeSeconds = long("machine_lifetime_seconds")

    /**
     * 43 characters fits the longest IPv6 CIDR: 39 for the address plus 4 for "/128".
     */
    val sourceCidr = varchar("source_cidr", 43).nullable()

    // Pattern the enrolling machine's hostname must match.
    val hostnamePattern = varchar("hostname_pattern", 200).nullable()

    val namePattern = varchar("name_pattern", 100).nullable()

    // Set once the expiry of this token has been audited.
    val expiredAuditedAt = long("expired_audited_at").nullable()

    val createdAt = long("created_at")

    // The token encrypted at rest, the wrapped key it was encrypted with and
    // that key's version.
    val tokenCiphertext = binary("token_ct").nullable()
    val tokenWrappedDek = binary("token_dek").nullable()
    val tokenKeyVersion = integer("token_key_version").nullable()

    override val primaryKey = PrimaryKey(id)
}
