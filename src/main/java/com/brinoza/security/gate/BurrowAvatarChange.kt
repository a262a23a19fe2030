/*
 * Serializable payload with an optional supplied string and an optional upload, each defaulting to
 * null.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowAvatarChange(
    val supplied: String? = null,
    val upload: BurrowAvatarUpload? = null,
)
