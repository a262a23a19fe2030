package com.brinoza.burrow.geoip.http

import kotlinx.serialization.Serializable

/** Metadata of an installed GeoIP database. */
@Serializable
data class GeoipDatabaseView(
    val edition: String,
    val sizeBytes: Long?,
    val installedAt: Long,
)
