/*
 * One note's UUID, text, author name, optional author id, and creation and update timestamps.
 */
package com.brinoza.burrow.note.model

import java.util.UUID

data class BurrowNote(
    val id: UUID,
    val content: String,
    val createdBy: String,
    val createdById: String?,
    val createdAt: Long,
    val updatedAt: Long,
)
