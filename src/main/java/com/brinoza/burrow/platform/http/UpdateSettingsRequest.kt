package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

/**
 * The body of `PUT /v1/settings`: both fields are stored as sent; a blank display name is stored as null.
 */
@Serializable
data class UpdateSettingsRequest(val displayName: String?, val autoUpdate: Boolean)
