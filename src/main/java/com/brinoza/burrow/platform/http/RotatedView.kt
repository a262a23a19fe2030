/*
 * Serializable value pairing a fingerprint string with its integer key version.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

@Serializable
data class RotatedView(
    val fingerprint: String,
    val keyVersion: Int,
)
