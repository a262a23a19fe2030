package com.brinoza.geoip

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.zip.GZIPInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.slf4j.LoggerFactory

/**
 * Downloads and installs the `MaxMind` GeoIP databases for every known edition.
 *
 * For each edition a `HEAD` request reads the served `Last-Modified`; the
 * archive is downloaded and its `.mmdb` unpacked only when that date differs
 * from the installed one. The outcome is written back to the store, and the
 * listener is told when anything was installed.
 */
class GeoIpUpdater(
    private val dataDir: String,
    private val store: GeoIpStore,
    private val listener: HttpClientFactory,
    private val userAgent: String = "ratel-geoip",
    /** Where the editions are downloaded from; `MaxMind`'s own address unless a setting says otherwise. */
    private val downloadBase: String = DOWNLOAD_BASE,
    private val clock: () -> Long = ::nowMillis,
) {
    /** What one pass over the editions came to. */
    sealed interface UpdateResult {
        /** No credentials are configured, or every edition that was fetched failed. */
        data class Failed(val reason: String) : UpdateResult

        /** At least one database was fetched and installed. */
        data class Installed(val editions: List<String>, val at: Long) : UpdateResult

        /** Nothing on `MaxMind` had moved since the last run. */
        data class UpToDate(val checkedAt: Long) : UpdateResult
    }

    private sealed interface FetchResult {
        data class Ok(val lastModified: String?, val sizeBytes: Long) : FetchResult
        data object Unchanged : FetchResult
        data class Error(val reason: String) : FetchResult
    }

    private val logger = LoggerFactory.getLogger(GeoIpUpdater::class.java)

    /**
     * Runs one pass over all editions. With [force] set, every edition is
     * downloaded again whatever its stored `Last-Modified` says. Download
     * problems come back as values, not as exceptions.
     */
    fun update(force: Boolean = false): UpdateResult {
        // Without credentials the store is left untouched, and not even the check time is written.
        val credentials = store.loadLicenceKey()
        if (credentials == null || credentials.accountId.isBlank() || credentials.licenseKey.isBlank()) {
            return UpdateResult.Failed("No MaxMind credentials are set.")
        }

        val now = clock()
        // The check time is recorded before any download, so it is set even when every edition
        // then fails.
        store.setLastCheckedAt(now)

        // If two records share an edition, the later one wins.
        val held = store.listDatabases().associateBy { it.edition }
        val installed = mutableListOf<String>()
        val errors = mutableListOf<String>()
        for (edition in GeoipEdition.entries) {
            // The stored Last-Modified is only trusted while the file behind
            // it is still on disk. If the metadata says something but the
            // file is missing, the edition is downloaded again instead of
            // being treated as up to date.
            val record = held[edition.productName]
            val onDisk = File(File(dataDir, "geoip"), edition.fileName).isFile
            val outcome = fetchEdition(
                edition = edition,
                accountId = credentials.accountId,
                licenseKey = credentials.licenseKey,
                lastModified = if (!force && onDisk) record?.lastModified else null,
            )
            when (outcome) {
                is FetchResult.Ok -> {
                    store.saveDatabase(
                        GeoipDatabase(edition.productName, outcome.lastModified, outcome.sizeBytes, now),
                    )
                    installed.add(edition.productName)
                }
                // An unchanged edition goes into neither list, so a pass where everything is
                // unchanged ends as UpToDate.
                FetchResult.Unchanged -> Unit
                is FetchResult.Error -> {
                    errors.add("${edition.productName}: ${outcome.reason}")
                    logger.warn("geoip: {} failed ({})", edition.productName, outcome.reason)
                }
            }
        }

        // Nothing installed and at least one failed, so the whole pass
        // counts as a failure. If nothing installed and nothing failed,
        // every edition was already current, which is `UpToDate`, not a
        // failure.
        if (installed.isEmpty() && errors.isNotEmpty()) {
            val reason = errors.joinToString("; ")
            store.recordError(reason, now)
            return UpdateResult.Failed(reason)
        }

        return if (installed.isNotEmpty()) {
            // The listener is told before the store records the install.
            listener.onDatabasesChanged(now)
            store.setLastUpdatedAt(now)
            logger.info("geoip: installed {}", installed.joinToString(", "))
            UpdateResult.Installed(installed, now)
        } else {
            UpdateResult.UpToDate(now)
        }
    }

    // -- Downloading ---------------------------------------------------

    /**
     * Downloads one edition unless `MaxMind`'s `Last-Modified` equals
     * [lastModified] (the value last installed for it, or null to always
     * download).
     *
     * A `HEAD` request checks the credentials and the date first, so an
     * unchanged edition is never fetched as a whole archive.
     */
    private fun fetchEdition(
        edition: GeoipEdition,
        accountId: String,
        licenseKey: String,
        lastModified: String?,
    ): FetchResult {
        val url = "$downloadBase/${edition.productName}/download?suffix=tar.gz"
        // For example, account "42" and key "abc" give "Basic NDI6YWJj".
        val auth = "Basic " + Base64.getEncoder().encodeToString("$accountId:$licenseKey".toByteArray(Charsets.UTF_8))

        val headResult = runCatching { openConnection(url, auth, "HEAD") }
        val head = headResult.getOrElse { return FetchResult.Error(describeError(it)) }
        val status = try {
            head.responseCode
        } catch (t: Throwable) {
            return FetchResult.Error(describeError(t))
        }
        val serverModified = head.getHeaderField("Last-Modified")
        head.disconnect()

        when (status) {
            HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN ->
                return FetchResult.Error("MaxMind rejected the credentials (HTTP $status)")
            HttpURLConnection.HTTP_NOT_FOUND,
            ->
                return FetchResult.Error("this account has no entitlement for ${edition.productName}")
            in 200..399 -> Unit
            else -> return FetchResult.Error("HTTP $status")
        }

        // Only an exact match of both dates skips the download. If the server sends no
        // Last-Modified, the edition is always downloaded again.
        if (lastModified != null && serverModified != null &&
            serverModified == lastModified
        ) {
            // Same date as the installed copy: nothing to download.
            return FetchResult.Unchanged
        }

        // Fetch the archive and unpack the database from it.
        val get = runCatching { openConnection(url, auth, "GET") }
            .getOrElse { return FetchResult.Error(describeError(it)) }
        val getStatus = try {
            get.responseCode
        } catch (t: Throwable) {
            return FetchResult.Error(describeError(t))
        }
        // Unlike the HEAD check, a 3xx here is a failure, because only a 2xx body can be unpacked.
        if (getStatus !in 200..299) {
            get.disconnect()
            return FetchResult.Error("HTTP $getStatus")
        }
        return try {
            // The GZIPInputStream constructor already reads the gzip header, so a bad header
            // becomes an Error here too.
            val size = extractDatabase(edition, GZIPInputStream(get.inputStream))
            // The date stored is the one from HEAD, not from the GET response.
            FetchResult.Ok(lastModified = serverModified, sizeBytes = size)
        } catch (t: Throwable) {
            FetchResult.Error(describeError(t))
        } finally {
            get.disconnect()
        }
    }

    /**
     * Opens a connection with redirects followed by hand, never by the JDK.
     *
     * At most [MAX_REDIRECTS] hops are followed, each re-issuing the same
     * method, and the `Authorization` header is dropped once a redirect
     * names a host other than the one the request started at.
     */
    private fun openConnection(
        start: String,
        authorization: String?,
        method: String,
    ): HttpURLConnection {
        var url = start
        var auth = authorization
        // Each round opens one connection, so five requests are made in all, the first included.
        // If the fifth still answers 3xx with a Location, the error below is thrown.
        repeat(MAX_REDIRECTS) {
            val connection = URI(url).toURL().openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            // These timeouts apply to each hop: 20 s to connect and 120 s between reads.
            connection.connectTimeout = 20_000
            connection.readTimeout = 120_000
            if (auth != null) connection.setRequestProperty("Authorization", auth)
            connection.setRequestProperty("User-Agent", userAgent)

            // Reading the status sends the request. A network failure here is thrown to the
            // caller, which wraps it with runCatching.
            val status = connection.responseCode
            if (status !in 300..399) return connection
            // A 3xx without a Location comes back as it is. The caller's HEAD check accepts it,
            // because it allows 200..399.
            val location = connection.getHeaderField("Location") ?: return connection
            connection.disconnect()

            val next = URI(url).resolve(location)
            // Once any hop leaves the starting host, the credentials stay dropped for the rest of
            // the chain, even if a later hop comes back to that host.
            if (next.host != URI(start).host) auth = null
            url = next.toString()
        }
        error("too many redirects")
    }

    /**
     * Copies the first `.mmdb` entry of the `.tar.gz` stream into
     * `${dataDir}/geoip/${edition.fileName}` through a sibling `.tmp` file,
     * which is then moved over the destination.
     *
     * Other entries in the archive are skipped. Fails when the database
     * grows past [MAX_DATABASE_BYTES] or when the archive holds no `.mmdb`.
     */
    private fun extractDatabase(edition: GeoipEdition, gzip: GZIPInputStream): Long {
        val directory = File(dataDir, "geoip")
        directory.mkdirs()
        val destination = File(directory, edition.fileName)
        // The destination is only replaced after the whole entry has been copied, so a failed copy
        // leaves the installed file in place.
        val staging = File(directory, "${edition.fileName}.tmp")

        var copied = 0L
        TarArchiveInputStream(gzip).use { tar ->
            while (true) {
                val entry = tar.nextEntry ?: break
                if (entry.isDirectory || !entry.name.endsWith(".mmdb")) continue
                staging.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = tar.read(buffer)
                        if (read < 0) break
                        copied += read
                        // The limit counts unpacked .mmdb bytes: 512 × 1024 × 1024 = 536,870,912.
                        if (copied > MAX_DATABASE_BYTES) {
                            error("${edition.productName} exceeds 512 MB")
                        }
                        out.write(buffer, 0, read)
                    }
                }
                // Only the first .mmdb entry is used. Any later one is ignored.
                break
            }
        }

        // Zero bytes means either no .mmdb entry or an empty one. Both cases are treated as
        // failures.
        if (copied == 0L) {
            staging.delete()
            error("no .mmdb inside the ${edition.productName} archive")
        }

        Files.move(
            staging.toPath(),
            destination.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
        )
        return copied
    }

    /**
     * A short reason for a failure: the message cut to 200 characters, or
     * the exception's class name when there is no message.
     */
    private fun describeError(t: Throwable): String = t.message?.take(200) ?: t.javaClass.simpleName

    private companion object {
        const val DOWNLOAD_BASE = "https://download.maxmind.com/geoip/databases"

        /** Upper bound on the size of an extracted database. */
        const val MAX_DATABASE_BYTES = 512L * 1024 * 1024

        const val MAX_REDIRECTS = 5

        fun nowMillis(): Long = System.currentTimeMillis()
    }
}
