package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

/**
 * One entry of a secret's history: the version, its resolved author label and when it was written.
 */
@Serializable
data class SecretVersionView(val version: Int, val createdBy: String, val createdAt: Long)
