package com.brinoza.burrow.geoip.persistence

import org.jetbrains.exposed.sql.Table

/**
 * Configuration for the GeoIP downloader. The license key, when present, is stored as
 * ciphertext+DEK.
 */
object GeoipConfigTable : Table("geoip_config") {
    val id = short("id")
    val enabled = bool("enabled")
    val accountId = varchar("account_id", 64).nullable()
    /**
     * Ciphertext, DEK and key version are separately nullable; the schema does not force them to
     * be set or cleared together.
     */
    val licenseCiphertext = binary("license_ct").nullable()
    val licenseDek = binary("license_dek").nullable()
    val licenseKeyVersion = integer("license_key_version").nullable()
    val lastCheckedAt = long("last_checked_at").nullable()
    val lastUpdatedAt = long("last_updated_at").nullable()
    val lastError = text("last_error").nullable()

    override val primaryKey = PrimaryKey(id)
}
