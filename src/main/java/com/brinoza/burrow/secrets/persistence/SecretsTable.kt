package com.brinoza.burrow.secrets.persistence

import org.jetbrains.exposed.sql.Table

/**
 * Declares the Exposed schema for secret rows, each tagged with a project id, kind, type and
 * creation metadata.
 */
object SecretsTable : Table("secrets") {
    val id = uuid("id")
    val projectId = uuid("project_id")
    val name = varchar("name", 255)
    val kind = varchar("kind", 16)
    val type = varchar("type", 16)
    val createdBy = varchar("created_by", 64)
    val createdById = varchar("created_by_id", 64).nullable()
    val createdAt = long("created_at")

    override val primaryKey = PrimaryKey(id)

    init {
        // A name can be reused across project ids but only once within a project.
        uniqueIndex(projectId, name)
    }
}
