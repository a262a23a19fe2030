/*
 * Serializable page holding one optional note view, its offset and the total count.
 */
package com.brinoza.burrow.note.http

import kotlinx.serialization.Serializable

@Serializable
data class NotePageView(
    val note: NoteView?,
    val offset: Long,
    val total: Long,
)
