/*
 * Serializable snapshot of reachability state, where the IP and URL may be absent.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer from these constructor properties.
 */
@Serializable
data class ReachabilityView(
    val enabled: Boolean,
    val reachable: Boolean,
    val publicIp: String?,
    val remoteUrl: String?,
    val reason: String,
)
