/*
 * Serializable payload toggling local-network restriction; port is optional and becomes null when
 * absent.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

@Serializable
data class UpdateRemoteAccessRequest(
    val restrictToLocalNetwork: Boolean,
    val port: Int? = null,
)
