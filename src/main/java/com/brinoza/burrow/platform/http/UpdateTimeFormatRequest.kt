package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

/**
 * The body of `PUT /v1/settings/time-format`: `relative`, `12h` or `24h`.
 */
@Serializable
data class UpdateTimeFormatRequest(val format: String)
