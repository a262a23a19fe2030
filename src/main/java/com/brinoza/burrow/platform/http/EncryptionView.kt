/*
 * Immutable value of two strings, an Int and a Boolean, that kotlinx.serialization can encode and
 * decode.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

@Serializable
data class EncryptionView(
    val fingerprint: String,
    val keyVersion: Int,
    val source: String,
    val rotatable: Boolean,
)
