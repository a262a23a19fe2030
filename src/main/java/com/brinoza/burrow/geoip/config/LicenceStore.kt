package com.brinoza.burrow.geoip.config

import com.brinoza.geoip.GeoIpStore

/**
 * The stored GeoIP settings: the enabled flag and the sealed MaxMind credentials, on top of what
 * the updater itself reads and writes.
 */
interface LicenceStore : GeoIpStore {
    fun loadSettings(): GeoipConfig

    fun setEnabled(enabled: Boolean)

    /** Seals [licenceKey] under the current master key and stores it with [accountId]. */
    fun storeLicenceKey(accountId: String, licenceKey: String)

    fun clearLicenceKey()
}
