package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

// Read-side projections. Nothing here carries a secret VALUE.
@Serializable internal data class SecretView(
    val name: String, val kind: String, val type: String? = null, val fieldCount: Int? = null,
    val version: Int? = null, val updatedBy: String, val updatedAt: Long,
)
