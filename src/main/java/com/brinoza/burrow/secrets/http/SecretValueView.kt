package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

/**
 * The decrypted value of a single secret, or of one field of a structured secret.
 */
@Serializable
data class SecretValueView(val name: String, val value: String, val type: String)
