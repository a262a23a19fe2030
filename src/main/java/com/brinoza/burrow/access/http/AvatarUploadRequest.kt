/*
 * Serializable upload body pairing a MIME type with base64-encoded content.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable
data class AvatarUploadRequest(
    val mime: String,
    val base64: String,
)
