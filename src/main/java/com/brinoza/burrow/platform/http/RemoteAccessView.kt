package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

/**
 * Every field except relayAddress has no default, so decoding fails if one is missing.
 */
@Serializable
data class RemoteAccessView(
    val restrictToLocalNetwork: Boolean,
    val localAddress: String?,

    val bindPort: Int,
    val port: Int,

    val callerIsLocal: Boolean,
    val relayAvailable: Boolean,

    val relayEnabled: Boolean,

    /** Optional in the serialized form; defaults to null when absent. */
    val relayAddress: String? = null,
)
