package com.brinoza.security.gate

import kotlinx.serialization.Serializable

/**
 * Both fields stay plain strings; the image data is never decoded here.
 */
@Serializable
/** Avatar upload: MIME type plus base64-encoded image data. */
data class BurrowAvatarUpload(val mime: String, val base64: String)
