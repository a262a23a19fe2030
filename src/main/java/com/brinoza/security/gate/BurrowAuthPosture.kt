/*
 * Serializable record of passkey, passwordless and password flags plus a policy string; every
 * field is required when decoding.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowAuthPosture(
    val passkeyCount: Int,
    val passkeyRequired: Boolean,
    val passwordless: Boolean,
    val credentialPolicy: String,
    val hasPassword: Boolean,
)
