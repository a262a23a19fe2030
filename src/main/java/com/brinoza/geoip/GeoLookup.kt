package com.brinoza.geoip

/**
 * Resolves a public address to its country, city and network owner.
 */
interface GeoLookup {
    /** True when a lookup can currently answer. */
    fun isAvailable(): Boolean

    /** What is known about [publicIp], or null when nothing is (or the address is not public). */
    fun lookup(publicIp: String?): GeoData?
}
