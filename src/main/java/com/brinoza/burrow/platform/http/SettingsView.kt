/*
 * Serializable data holder pairing an optional, nullable display name with a required auto-update
 * flag.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

@Serializable
data class SettingsView(val displayName: String?, val autoUpdate: Boolean)
