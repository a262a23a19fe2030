package com.brinoza.burrow.platform.core

import com.brinoza.database.DatabaseBootstrap
import java.io.File
import java.net.URI

/**
 * The settings this burrow starts with, read once by [load] from `BURROW_*` environment variables.
 * Every outside address (the gate, the relay, the release server, the GeoIP downloads, the ACME
 * directory) is one of them, so a run can point each at a server of its own.
 */
class AppConfig(
    /** `BURROW_DATA_DIR`: the embedded cluster, key ring, logs, certificates and backups live here. */
    val dir: String,
    /** `BURROW_PORT`: the port the server listens on, plain or TLS. */
    val listenPort: Int,
    /** `BURROW_HTTP_PORT`: a plain HTTP port beside the TLS one (ACME HTTP-01 needs port 80 forwarded to it). */
    private val httpPort: Int?,
    /** `BURROW_JDBC_URL`: an outside PostgreSQL; null runs the embedded cluster in [dir]. */
    private val jdbc: String?,
    /** `BURROW_DB_USER` / `BURROW_DB_PASSWORD`: the login for [jdbc]. */
    private val user: String?,
    private val password: String?,
    /** `BURROW_DB_ADMIN_URL` / `_USER` / `_PASSWORD`: creates the role and database when missing. */
    private val admin: DatabaseBootstrap.Admin?,
    /** `BURROW_MASTER_KEY`: base64 of a 32-byte master key; null keeps a rotatable key ring in [dir]. */
    val masterKey: String?,
    /** `BURROW_GATE_URL`: the gate's API, which every bearer token is checked against. */
    val gateUrl: String,
    /** `BURROW_RELAY_URL`: the gate's web and relay address; its host is the relay domain. */
    val relayUrl: String,
    /** `BURROW_RELEASE_URL`: the release server's manifests, notes and jars. */
    val releaseManifestUrl: String,
    /** `BURROW_UPDATE_PUBLIC_KEY`: the key release signatures are checked with. */
    val updatePublicKey: String?,
    /** `BURROW_GEOIP_DOWNLOAD_URL`: where GeoIP databases are downloaded from. */
    val geoipDownloadBase: String,
    /** `BURROW_ACME_DIRECTORY`: the ACME server; Let's Encrypt (staging outside production) by default. */
    val acmeDirectory: String,
    /** `BURROW_JAR`: the jar the updater replaces and the crash-loop guard rolls back. */
    val jarPath: String,
    /** `BURROW_TLS`: whether this burrow terminates TLS itself (with a stored or self-signed certificate). */
    val tlsEnabled: Boolean,
    /** `BURROW_ENV`: `production`, or any other name for a development run. */
    private val env: String,
    /** `BURROW_UPDATE_POLL_INTERVAL_MS`: how often the release server is asked for a newer version. */
    private val pollIntervalMs: Long,
) {
    val production: Boolean get() = env == "production"

    fun port(): Int = listenPort
    fun dataDir(): String = dir
    fun plainHttpPort(): Int? = httpPort
    fun jdbcUrl(): String? = jdbc
    fun dbUser(): String? = user
    fun dbPassword(): String? = password
    fun dbAdmin(): DatabaseBootstrap.Admin? = admin
    fun environment(): String = env
    fun updatePollIntervalMs(): Long = pollIntervalMs

    /** The crash-loop guard's argument: the jar it rolls back. */
    fun crashGuardJar(): String = jarPath

    /** True outside production; it is what the HTTP setup takes as `development`. */
    fun development(): Boolean = !production

    /** The outside origins the web app talks to (CSP connect-src): the gate and the relay. */
    fun gateOrigin(): String = originOf(gateUrl)
    fun relayOrigin(): String = originOf(relayUrl)

    companion object {
        fun load(env: Map<String, String> = System.getenv()): AppConfig {
            fun get(name: String): String? = env[name]?.trim()?.ifBlank { null }
            val dir = get("BURROW_DATA_DIR") ?: File(System.getProperty("user.home"), ".ratel-burrow").path
            val environment = get("BURROW_ENV") ?: "production"
            val gateUrl = get("BURROW_GATE_URL") ?: "http://127.0.0.1:8088"
            return AppConfig(
                dir = dir,
                listenPort = get("BURROW_PORT")?.toInt() ?: 8443,
                httpPort = get("BURROW_HTTP_PORT")?.toInt(),
                jdbc = get("BURROW_JDBC_URL"),
                user = get("BURROW_DB_USER"),
                password = get("BURROW_DB_PASSWORD"),
                admin = DatabaseBootstrap.parseAdmin(
                    get("BURROW_DB_ADMIN_URL"), get("BURROW_DB_ADMIN_USER"), get("BURROW_DB_ADMIN_PASSWORD"),
                ),
                masterKey = get("BURROW_MASTER_KEY"),
                gateUrl = gateUrl,
                relayUrl = get("BURROW_RELAY_URL") ?: gateUrl,
                releaseManifestUrl = get("BURROW_RELEASE_URL") ?: "http://127.0.0.1:8090",
                updatePublicKey = get("BURROW_UPDATE_PUBLIC_KEY"),
                geoipDownloadBase = get("BURROW_GEOIP_DOWNLOAD_URL") ?: "https://download.maxmind.com/geoip/databases",
                acmeDirectory = get("BURROW_ACME_DIRECTORY")
                    ?: if (environment == "production") "acme://letsencrypt.org" else "acme://letsencrypt.org/staging",
                jarPath = get("BURROW_JAR") ?: runningJar() ?: File(dir, "ratel-burrow.jar").path,
                tlsEnabled = get("BURROW_TLS")?.toBooleanStrict() ?: true,
                env = environment,
                pollIntervalMs = get("BURROW_UPDATE_POLL_INTERVAL_MS")?.toLong() ?: 6 * 60 * 60 * 1000L,
            )
        }

        /** The jar this class was loaded from, or null when it runs from a class folder. */
        private fun runningJar(): String? = runCatching {
            File(AppConfig::class.java.protectionDomain.codeSource.location.toURI()).takeIf { it.isFile }?.path
        }.getOrNull()

        /** `scheme://host[:port]` of [url]. */
        private fun originOf(url: String): String = URI(url).let { u ->
            "${u.scheme}://${u.host}" + if (u.port == -1) "" else ":${u.port}"
        }
    }
}
