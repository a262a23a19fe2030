package com.brinoza.burrow.secrets.model

import java.util.UUID

/**
 * A single stored ciphertext value. [ciphertext] is the encrypted value;
 * [wrappedDek] is the wrapped data-encryption key used for it.
 */
data class SecretValue(
    val id: UUID,
    val secretId: UUID,
    val environmentId: UUID,
    val fieldName: String? = null,
    val version: Int,
    val ciphertext: ByteArray,
    val wrappedDek: ByteArray,
    val keyVersion: Int,
    val aadVersion: Int,
    val createdBy: String,
    val createdById: String?,
    val createdAt: Long,
)
