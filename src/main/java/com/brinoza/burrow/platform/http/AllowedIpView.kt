/*
 * Serializable view of one allowed CIDR entry, with nullable label.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

@Serializable
public data class AllowedIpView(
    val id: String,
    val cidr: String,
    val label: String?,
    val addedAt: Long,
)
