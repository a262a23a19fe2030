package com.brinoza.burrow.machines.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Bootstrap payload, serialized with short keys:
 *
 *  - [url] — the address the machine answers on;
 *  - [token] — the token used to claim the machine;
 *  - [pin] — an optional PIN, absent unless given.
 */
@Serializable
internal data class BootstrapCode(
    @SerialName("u") val url: String,
    @SerialName("t") val token: String,
    @SerialName("p") val pin: String? = null,
)
