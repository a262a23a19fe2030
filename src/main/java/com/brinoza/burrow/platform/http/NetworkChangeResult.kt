/*
 * Serializable result telling whether a restart is required, with an optional fingerprint.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

/**
 * Because fingerprint defaults to null, decoding succeeds when that field is missing.
 */
@Serializable
data class NetworkChangeResult(
    val restartRequired: Boolean,
    val fingerprint: String? = null,
)
