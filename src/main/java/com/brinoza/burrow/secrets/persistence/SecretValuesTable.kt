package com.brinoza.burrow.secrets.persistence

import org.jetbrains.exposed.sql.Table

/**
 * Declares the Exposed schema for encrypted secret values, storing ciphertext, wrapped DEK bytes
 * and the key version per row.
 */
object SecretValuesTable : Table("secret_values") {
    val id = uuid("id")
    val secretId = uuid("secret_id")
    val environmentId = uuid("environment_id")
    val fieldName = varchar("field_name", 64)
    val version = integer("version")
    val ciphertext = binary("ciphertext")
    val wrappedDek = binary("wrapped_dek")
    val keyVersion = integer("key_version")
    val createdBy = varchar("created_by", 64)
    val createdById = varchar("created_by_id", 64).nullable()
    val createdAt = long("created_at")
    // AAD scheme version, defaulting to 1.
    val aadVersion = integer("aad_version").default(1)

    override val primaryKey = PrimaryKey(id)

    init {
        // Several rows may share secret, field name and environment only when their version
        // numbers differ.
        uniqueIndex(secretId, fieldName, environmentId, version)
    }
}
