/*
 * Declares the Exposed schema for environment rows, each with a project id, an optional parent id
 * and creation metadata.
 */
package com.brinoza.burrow.secrets.persistence

import org.jetbrains.exposed.sql.Table

object EnvironmentsTable : Table("environments") {
    val id = uuid("id")
    val projectId = uuid("project_id")
    val parentId = uuid("parent_id").nullable()
    val name = varchar("name", 64)
    val slug = varchar("slug", 255)
    val isDefault = bool("is_default")
    val category = varchar("category", 20)
    val createdBy = varchar("created_by", 64)
    val createdById = varchar("created_by_id", 64).nullable()
    val createdAt = long("created_at")

    override val primaryKey = PrimaryKey(id)

    init {
        // The same slug may repeat across project ids but not within one project id.
        uniqueIndex(projectId, slug)
    }
}
