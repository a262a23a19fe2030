/*
 * Exposed mapping of the burrow_note table, keyed by a UUID primary key, with text content, a
 * creator name and optional creator id, and Long timestamps.
 */
package com.brinoza.burrow.note.persistence

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table
import java.util.UUID

object BurrowNoteTable : Table("burrow_note") {
    val id: Column<UUID> = uuid("id")
    val content: Column<String> = text("content")
    val createdBy: Column<String> = varchar("created_by", 64)
    /**
     * This is the only nullable column; createdBy must always be set.
     */
    val createdById: Column<String?> = varchar("created_by_id", 64).nullable()
    val createdAt: Column<Long> = long("created_at")
    val updatedAt: Column<Long> = long("updated_at")

    override val primaryKey = PrimaryKey(id)
}
