/*
 * Serializable request with an optional supplied string or avatar upload, both defaulting to null.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable
data class AvatarChangeRequest(
    val supplied: String? = null,
    val upload: AvatarUploadRequest? = null,
)
