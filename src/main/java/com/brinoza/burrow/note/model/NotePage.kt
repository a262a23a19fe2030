/*
 * Model page with the same fields as NotePageView, holding a BurrowNote instead of a NoteView.
 */
package com.brinoza.burrow.note.model

data class NotePage(
    val note: BurrowNote?,
    val offset: Long,
    val total: Long,
)
