package com.brinoza.burrow.geoip.http

import kotlinx.serialization.Serializable

/** Request body carrying GeoIP account credentials. */
@Serializable
data class GeoipCredentialsRequest(
    val accountId: String,
    val licenseKey: String,
)
