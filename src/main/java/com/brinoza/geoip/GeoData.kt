/*
 * Holds what was found for one address; any of the four values may be unknown.
 */
package com.brinoza.geoip

data class GeoData(
    val country: String?,
    val city: String?,
    val asn: Long?,
    val organisation: String?,
) {
    /**
     * True only when all four values are null; one known value makes it false.
     */
    val isEmpty: Boolean get() = country == null && city == null && asn == null && organisation == null
}
