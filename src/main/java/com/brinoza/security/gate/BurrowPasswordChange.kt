package com.brinoza.security.gate

import kotlinx.serialization.Serializable

/**
 * Both passwords lack defaults, so decoding fails when either is missing.
 */
@Serializable
data class BurrowPasswordChange(
    val currentPassword: String,
    val newPassword: String,
    /** Defaults to false when absent from the serialized form. */
    val signOutOtherDevices: Boolean = false,
)
