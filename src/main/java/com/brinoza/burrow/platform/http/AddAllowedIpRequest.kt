/*
 * Serializable request body; a missing cidr decodes as empty, label as null.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

@Serializable
public data class AddAllowedIpRequest(
    val cidr: String = "",
    val label: String? = null,
)
