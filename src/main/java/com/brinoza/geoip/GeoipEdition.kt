/*
 * Names each database edition and its file name, and holds the directory name and age limit they
 * share.
 */
package com.brinoza.geoip

enum class GeoipEdition(
    val productName: String,
    val fileName: String,
) {
    CITY("GeoLite2-City", "GeoLite2-City.mmdb"),
    ASN("GeoLite2-ASN", "GeoLite2-ASN.mmdb"),
    ;

    companion object {
        const val DIRECTORY_NAME = "geoip"
        /**
         * 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
         */
        const val MAX_AGE_MILLIS = 30L * 24 * 60 * 60 * 1_000
    }
}
