/*
 * Lookup that reports itself unavailable and returns null for every address, including a null one.
 */
package com.brinoza.geoip

object NoOpGeoLookup : GeoLookup {
    override fun isAvailable(): Boolean = false
    override fun lookup(publicIp: String?): GeoData? = null
}
