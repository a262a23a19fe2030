package com.brinoza.burrow.geoip.config

/** Current GeoIP configuration view; only tells whether a license key is set, not the key itself. */
data class GeoipConfig(
    val enabled: Boolean,
    val accountId: String?,
    val hasLicenseKey: Boolean,
    val lastCheckedAt: Long?,
    val lastUpdatedAt: Long?,
    val lastError: String?,
)
