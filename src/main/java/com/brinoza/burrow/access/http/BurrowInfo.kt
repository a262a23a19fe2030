/*
 * Serializable record of a burrow's identity, addresses, version and time format; only
 * localAddress may be null.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable
data class BurrowInfo(
    val slug: String,
    val name: String,
    val host: String,
    val apiBase: String,
    val localAddress: String?,
    val version: String,
    val timeFormat: String
)
