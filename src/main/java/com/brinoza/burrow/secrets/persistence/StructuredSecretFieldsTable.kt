package com.brinoza.burrow.secrets.persistence

import org.jetbrains.exposed.sql.Table

/**
 * Lists named, typed fields per secret, with an integer ordinal column.
 */
object StructuredSecretFieldsTable : Table("structured_secret_fields") {
    val secretId = uuid("secret_id")
    val name = varchar("name", 64)
    val type = varchar("type", 16)
    val ordinal = integer("ordinal")

    /**
     * A field name appears at most once per secret id.
     */
    override val primaryKey = PrimaryKey(secretId, name)
}
