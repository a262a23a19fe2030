/*
 * Serializable request body carrying only the text content for a note.
 */
package com.brinoza.burrow.note.http

import kotlinx.serialization.Serializable

@Serializable
data class NoteRequest(
    val content: String,
)
