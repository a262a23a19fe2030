/*
 * Holds a release version with optional notes as serializable data.
 */
package com.brinoza.burrow.update

import kotlinx.serialization.Serializable

/**
 * Notes default to null when absent from input.
 */
@Serializable
data class ReleaseNotesResponse(
    val version: String,
    val releaseNotes: String? = null,
)
