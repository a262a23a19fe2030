/*
 * Holds metadata read from one database file, plus that file's size in bytes.
 */
package com.brinoza.geoip

data class GeoipFileStats(
    val edition: String,
    val databaseType: String,
    val ipVersion: Int,
    val nodeCount: Long,
    val recordSize: Int,
    val buildTimeMillis: Long,
    val sizeBytes: Long,
)
