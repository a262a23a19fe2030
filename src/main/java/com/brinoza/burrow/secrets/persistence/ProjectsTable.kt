package com.brinoza.burrow.secrets.persistence

import org.jetbrains.exposed.sql.Table

/**
 * Declares the Exposed schema for project rows.
 */
object ProjectsTable : Table("projects") {
    val id = uuid("id")
    /**
     * Unique across the whole table, not scoped to any other column.
     */
    val slug = varchar("slug", 64).uniqueIndex()
    val position = integer("position")
    val createdBy = varchar("created_by", 64)
    val createdById = varchar("created_by_id", 64).nullable()
    val createdAt = long("created_at")

    override val primaryKey = PrimaryKey(id)
}
