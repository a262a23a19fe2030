package com.brinoza.geoip

import com.maxmind.db.Reader
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import org.slf4j.LoggerFactory

/**
 * The lookup over the installed GeoLite2 databases, whatever its name says:
 * `<dataDir>/geoip/GeoLite2-City.mmdb` gives the country code and city, `GeoLite2-ASN.mmdb` the
 * autonomous system number and its organisation. Only public addresses are looked up.
 *
 * The files are opened when the updater reports an install ([onDatabasesChanged]) or, at start,
 * when told the newest install time ([configureSeatPool]). That install time is also the
 * reference for the GeoLite2 licence's 30-day rule: once [GeoipEdition.MAX_AGE_MILLIS] have
 * passed since it, nothing is answered until a newer install.
 */
class HttpClientFactory(
    private val dataDir: String,
    private val clock: () -> Long = System::currentTimeMillis,
) : GeoLookup, AutoCloseable {
    /** The open readers and the install time they date from, swapped as one reference. */
    private class Opened(val readers: Map<GeoipEdition, Reader>, val installedAt: Long)

    private val logger = LoggerFactory.getLogger(HttpClientFactory::class.java)

    @Volatile private var opened: Opened? = null

    /** Opens the installed files, dating them from [latestInstalledAt] (the newest install on record). */
    fun configureSeatPool(latestInstalledAt: Long) = onDatabasesChanged(latestInstalledAt)

    /** Re-opens the files after an install at [installedAt]; the previous readers are closed. */
    @Synchronized
    fun onDatabasesChanged(installedAt: Long) {
        val directory = File(dataDir, GeoipEdition.DIRECTORY_NAME)
        val readers = GeoipEdition.entries.mapNotNull { edition ->
            val file = File(directory, edition.fileName)
            if (!file.isFile) return@mapNotNull null
            // Read into memory, not mapped, so the updater can always replace the file on disk.
            runCatching { edition to Reader(file, Reader.FileMode.MEMORY) }
                .onFailure { logger.warn("geoip: could not open {} ({})", edition.fileName, it.javaClass.simpleName) }
                .getOrNull()
        }.toMap()
        val previous = opened
        opened = Opened(readers, installedAt)
        previous?.readers?.values?.forEach { runCatching { it.close() } }
    }

    /** Stops answering and closes the readers until the next [onDatabasesChanged]. */
    @Synchronized
    override fun close() {
        val previous = opened
        opened = null
        previous?.readers?.values?.forEach { runCatching { it.close() } }
    }

    override fun isAvailable(): Boolean = current() != null

    override fun lookup(publicIp: String?): GeoData? {
        if (publicIp.isNullOrBlank()) return null
        val readers = current()?.readers ?: return null
        val address = runCatching { InetAddress.getByName(publicIp) }.getOrNull() ?: return null
        if (!isPublic(address)) return null
        val city = readers[GeoipEdition.CITY]?.let { find(it, address) }
        val asn = readers[GeoipEdition.ASN]?.let { find(it, address) }
        return GeoData(
            country = city.at("country", "iso_code") as? String,
            city = city.at("city", "names", "en") as? String,
            asn = (asn.at("autonomous_system_number") as? Number)?.toLong(),
            organisation = asn.at("autonomous_system_organization") as? String,
        ).takeUnless { it.isEmpty }
    }

    /** The open readers while they are within the 30-day limit, else null. */
    private fun current(): Opened? =
        opened?.takeIf { it.readers.isNotEmpty() && clock() - it.installedAt <= GeoipEdition.MAX_AGE_MILLIS }

    private fun find(reader: Reader, address: InetAddress): Map<*, *>? =
        runCatching { reader.get(address, Map::class.java) }.getOrNull()

    private fun Map<*, *>?.at(vararg path: String): Any? =
        path.fold(this as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    private fun isPublic(address: InetAddress): Boolean =
        !(address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
            address.isSiteLocalAddress || address.isMulticastAddress ||
            // fc00::/7, IPv6 unique local addresses, which InetAddress does not flag.
            (address is Inet6Address && (address.address[0].toInt() and 0xFE) == 0xFC))
}
