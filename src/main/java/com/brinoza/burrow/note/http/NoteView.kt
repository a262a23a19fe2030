/*
 * Serializable note shape for the HTTP layer, with no creator id field.
 */
package com.brinoza.burrow.note.http

import kotlinx.serialization.Serializable

@Serializable
data class NoteView(
    val id: String,
    val content: String,
    val createdBy: String,
    val createdAt: Long,
    val updatedAt: Long,
)
