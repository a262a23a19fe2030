package com.brinoza.burrow.update

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from a payload, so one that lacks them still decodes.
 */
@Serializable
data class UpdateStatusResponse(
    val current: String,
    val latest: String?,
    val updateAvailable: Boolean,
    val checked: Boolean,
    /** Release notes for [latest]. Null when there are none. */
    val releaseNotes: String? = null,
    /** True when the burrow runs on an OS/arch with no published release. */
    val unsupportedPlatform: Boolean = false,
)
