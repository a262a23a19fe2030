/*
 * Implements NoteStore on BurrowNoteTable through Exposed. Each method wraps its work in its own
 * transaction block, and toNote rebuilds a BurrowNote from a fetched row, column by column.
 */
package com.brinoza.burrow.note.persistence

import com.brinoza.burrow.note.model.BurrowNote
import com.brinoza.burrow.note.model.NoteStore
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import java.util.UUID

// Exposed-backed NoteStore. Thin: rows map straight to/from BurrowNote.
//
// Paging lives in the database here: rows are ordered by createdAt DESC
// and a single row is taken at the requested OFFSET. Newest sits at offset 0.
class ExposedNoteRepository : NoteStore {

    /**
     * This is a plain insert, so saving a note whose id already exists breaks the primary key and
     * throws instead of overwriting.
     */
    override fun save(note: BurrowNote) {
        transaction {
            BurrowNoteTable.insert {
                it[id] = note.id
                it[content] = note.content
                it[createdBy] = note.createdBy
                it[createdById] = note.createdById
                it[createdAt] = note.createdAt
                it[updatedAt] = note.updatedAt
            }
        }
    }

    /**
     * Offsets past the last row give null. For example, with 3 notes, offset 2 is the oldest and
     * offset 3 returns null. Rows with equal createdAt have no fixed order between them.
     */
    override fun findAtOffset(offset: Long): BurrowNote? = transaction {
        BurrowNoteTable.selectAll()
            .orderBy(BurrowNoteTable.createdAt, SortOrder.DESC)
            .limit(1)
            .offset(offset)
            .firstOrNull()
            ?.toNote()
    }

    override fun count(): Long = transaction {
        BurrowNoteTable.selectAll().count()
    }

    /**
     * Only content and updatedAt change; createdAt and the creator columns keep their stored
     * values.
     */
    override fun updateContent(id: UUID, content: String, updatedAt: Long): Boolean = transaction {
        val rows = BurrowNoteTable.update({ BurrowNoteTable.id eq id }) {
            it[BurrowNoteTable.content] = content
            it[BurrowNoteTable.updatedAt] = updatedAt
        }
        // False means no row had this id, so nothing was written.
        rows > 0
    }

    override fun deleteById(id: UUID): Boolean = transaction {
        // Deleting the same id twice returns true, then false.
        BurrowNoteTable.deleteWhere { BurrowNoteTable.id eq id } > 0
    }

    /**
     * createdById comes back null for rows saved without one.
     */
    private fun ResultRow.toNote() = BurrowNote(
        id = this[BurrowNoteTable.id],
        content = this[BurrowNoteTable.content],
        createdBy = this[BurrowNoteTable.createdBy],
        createdById = this[BurrowNoteTable.createdById],
        createdAt = this[BurrowNoteTable.createdAt],
        updatedAt = this[BurrowNoteTable.updatedAt],
    )
}
