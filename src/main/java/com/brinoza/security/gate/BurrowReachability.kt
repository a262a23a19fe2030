/*
 * Serializable record of a reachability check: a flag, an optional public IP, and a reason string.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowReachability(
    val reachable: Boolean,
    val publicIp: String?,
    val reason: String,
)
