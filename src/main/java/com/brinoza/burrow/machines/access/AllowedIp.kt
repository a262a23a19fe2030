/*
 * Holds one allowlisted CIDR entry, with an optional label and adder.
 */
package com.brinoza.burrow.machines.access

public data class AllowedIp(
    val id: String,
    val cidr: String,
    val label: String?,
    val addedAt: Long,
    val addedBy: String?,
)
