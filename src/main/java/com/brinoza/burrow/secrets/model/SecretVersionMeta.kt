package com.brinoza.burrow.secrets.model

/** A version entry's metadata, without the value. */
data class SecretVersionMeta(
    val version: Int,
    val createdBy: String,
    val createdById: String?,
    val createdAt: Long,
)
