package com.brinoza.geoip

/**
 * What [GeoIpUpdater] reads and writes between passes: the credentials, the per-edition records
 * and the outcome of each check.
 */
interface GeoIpStore {
    /** The account id and licence key, or null when none are stored or they cannot be opened. */
    fun loadLicenceKey(): GeoipCredentials?

    fun setLastCheckedAt(time: Long)

    /** Records a pass that installed something; clears the previous error. */
    fun setLastUpdatedAt(time: Long)

    /** Records a failed pass, which also counts as a check. */
    fun recordError(message: String, time: Long)

    fun listDatabases(): List<GeoipDatabase>

    /** Inserts the edition's record or replaces the one already held. */
    fun saveDatabase(database: GeoipDatabase)
}
