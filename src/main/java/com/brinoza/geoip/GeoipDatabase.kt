/*
 * Describes one installed database; its last-modified text and size may be unknown.
 */
package com.brinoza.geoip

data class GeoipDatabase(
    val edition: String,
    val lastModified: String?,
    val sizeBytes: Long?,
    val installedAt: Long,
)
