package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

/**
 * Issued token together with its signaling code.
 *
 * [remoteCode] / [remoteUnavailable] have `= null` defaults, so
 * kotlinx.serialization treats them as optional and a payload with only
 * the `{ id, token, expiresAt, code }` shape still decodes.
 */
@Serializable
data class CreatedTokenView(
    val id: String,
    val token: String,
    val expiresAt: Long,
    val code: String,
    val remoteCode: String? = null,
    val remoteUnavailable: String? = null,
)
