package stubs.geoip

// Stands in for MaxMind's GeoIP download server (https://download.maxmind.com/geoip/databases),
// which GeoIpUpdater reads. It checks the account id and licence key it is given (HTTP Basic),
// answers HEAD and GET on /geoip/databases/{GeoLite2-City|GeoLite2-ASN}/download with a
// Last-Modified, and serves a .tar.gz holding a small .mmdb it writes itself from [RANGES].
// Point the burrow's GeoIP download base at [GeoipDownloadServer.baseUrl].
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.geoip.GeoipDownloadServerKt \
//       -Dexec.args="8089 42 stand-in-licence-key"

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.zip.GZIPOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream

/** One network of the stand-in's databases and what the City and ASN files say about it. */
data class GeoRange(
    val cidr: String,
    val country: String,
    val city: String,
    val asn: Int,
    val organisation: String,
)

/** Documentation address ranges (public as far as a lookup can tell) and documentation ASNs. */
val RANGES = listOf(
    GeoRange("192.0.2.0/24", "GB", "London", 64496, "Example Transit Ltd"),
    GeoRange("198.51.100.0/24", "SE", "Stockholm", 64500, "Exempel Bredband AB"),
    GeoRange("203.0.113.0/24", "US", "Seattle", 64510, "Example Networks Inc"),
)

class GeoipDownloadServer(
    private val accountId: String,
    private val licenceKey: String,
    port: Int = 0,
    ranges: List<GeoRange> = RANGES,
) : AutoCloseable {
    private val builtAt = Instant.now()

    /** The date every edition is served with, as HTTP writes it. */
    val lastModified: String = DateTimeFormatter.RFC_1123_DATE_TIME.format(builtAt.atOffset(ZoneOffset.UTC))

    private val archives: Map<String, ByteArray> = mapOf(
        "GeoLite2-City" to ranges.associate { r ->
            r.cidr to mapOf(
                "city" to mapOf("names" to mapOf("en" to r.city)),
                "country" to mapOf("iso_code" to r.country),
            )
        },
        "GeoLite2-ASN" to ranges.associate { r ->
            r.cidr to mapOf<String, Any>("autonomous_system_number" to r.asn, "autonomous_system_organization" to r.organisation)
        },
    ).mapValues { (edition, networks) ->
        tarGz(edition, MmdbWriter.write(edition, networks, builtAt.epochSecond))
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext(PREFIX) { exchange -> exchange.use { handle(it) } }
    }

    /** The download base, e.g. `http://127.0.0.1:8089/geoip/databases`. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}${PREFIX.trimEnd('/')}"

    fun start(): GeoipDownloadServer = apply { server.start() }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val expected = "Basic " + Base64.getEncoder().encodeToString("$accountId:$licenceKey".toByteArray())
        val parts = exchange.requestURI.path.removePrefix(PREFIX).split("/")
        val archive = archives[parts[0]]?.takeIf { parts.size == 2 && parts[1] == "download" }
        val status = when {
            exchange.requestHeaders.getFirst("Authorization") != expected -> 401
            archive == null -> 404
            else -> 200
        }
        if (status != 200 || archive == null) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        exchange.responseHeaders.add("Last-Modified", lastModified)
        exchange.responseHeaders.add("Content-Type", "application/gzip")
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(200, -1)
        } else {
            exchange.sendResponseHeaders(200, archive.size.toLong())
            exchange.responseBody.write(archive)
        }
    }

    /** `<edition>_<yyyyMMdd>/<edition>.mmdb` inside a gzip'd tar, as MaxMind lays it out. */
    private fun tarGz(edition: String, mmdb: ByteArray): ByteArray {
        val day = DateTimeFormatter.BASIC_ISO_DATE.format(builtAt.atOffset(ZoneOffset.UTC)).take(8)
        val bytes = ByteArrayOutputStream()
        TarArchiveOutputStream(GZIPOutputStream(bytes)).use { tar ->
            tar.putArchiveEntry(TarArchiveEntry("${edition}_$day/$edition.mmdb").apply { size = mmdb.size.toLong() })
            tar.write(mmdb)
            tar.closeArchiveEntry()
        }
        return bytes.toByteArray()
    }

    private companion object {
        const val PREFIX = "/geoip/databases/"
    }
}

/** Arguments: port, account id, licence key. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8089
    val accountId = args.getOrNull(1) ?: "42"
    val licenceKey = args.getOrNull(2) ?: "stand-in-licence-key"
    val server = GeoipDownloadServer(accountId, licenceKey, port).start()
    println("GeoIP download stand-in at ${server.baseUrl} (account $accountId)")
}
