/*
 * Holds a serializable snapshot of geoip state: flags, an optional account id, nullable timestamps
 * and error, and per-database views.
 */
package com.brinoza.burrow.geoip.http

import kotlinx.serialization.Serializable

/**
 * No property has a default, so under default kotlinx settings decoding needs every key, nullable
 * ones included.
 */
@Serializable
internal data class GeoipStatusView(
    val enabled: Boolean,
    val accountId: String?,
    val configured: Boolean,
    val active: Boolean,
    val lastCheckedAt: Long?,
    val lastUpdatedAt: Long?,
    val lastError: String?,
    val databases: List<GeoipDatabaseView>,
)
