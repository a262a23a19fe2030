/*
 * Carries a password change payload; signOutOtherDevices defaults to false when absent from
 * decoded input.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable
data class PasswordChangeRequest(
    val currentPassword: String,
    val newPassword: String,
    val signOutOtherDevices: Boolean = false,
)
