/*
 * Pairs an account ID with a license key, both required non-null strings.
 */
package com.brinoza.geoip

data class GeoipCredentials(
    val accountId: String,
    val licenseKey: String,
)
