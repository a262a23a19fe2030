package com.brinoza.burrow.geoip.persistence

import org.jetbrains.exposed.sql.Table

/**
 * Per-edition downloader cache state. One row per installed edition.
 */
object GeoipDatabasesTable : Table("geoip_databases") {
    val edition = varchar("edition", 64)
    val lastModified = varchar("last_modified", 128).nullable()
    val sizeBytes = long("size_bytes").nullable()
    val installedAt = long("installed_at")

    /**
     * Edition is the key, so reinstalling an edition must update its row; a second insert would
     * fail.
     */
    override val primaryKey = PrimaryKey(edition)
}
