package com.brinoza.burrow.secrets.model

/** Secret metadata plus the current version number and who last updated it. */
data class SecretSummary(
    val secret: Secret,
    val version: Int?,
    val updatedBy: String,
    val updatedById: String?,
    val updatedAt: Long,
)
