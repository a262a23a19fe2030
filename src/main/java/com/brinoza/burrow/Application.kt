/*
 * Boots the Burrow server and wires its background work. run() loads the configuration, waits for
 * the listening port to become free, asks the crash-loop guard whether to start, then either
 * starts an embedded database cluster or uses the configured JDBC URL before opening the database.
 * It then builds the shared AppServices, starts the schedulers and a Netty server, plain HTTP or
 * TLS depending on whether a certificate exists, and blocks. Both servers use
 * configureApplication, which installs plugins and routes and launches coroutines for stability
 * marking, update polling and ACME renewal. The drain action that stops the server is registered
 * before the blocking start so the update handover can stop it.
 */
package com.brinoza.burrow

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.RestartScheduler
import com.brinoza.burrow.platform.DrainHook
import com.brinoza.burrow.platform.core.AppConfig
import com.brinoza.burrow.platform.tls.TlsCertificate
import com.brinoza.burrow.platform.network.HttpRedirectHandler
import com.brinoza.burrow.platform.database.EmbeddedCluster
import com.brinoza.burrow.platform.database.RootGuard
import com.brinoza.burrow.platform.console.BurrowEventSink
import com.brinoza.burrow.platform.http.AcmeChallengeRoutes
import com.brinoza.burrow.platform.http.ApplicationSetup
import com.brinoza.burrow.platform.http.RemoteAccessRoutes
import com.brinoza.burrow.platform.http.registerRoutes
import com.brinoza.burrow.platform.http.WebRoutes
import com.brinoza.burrow.secrets.vault.SecretAadMigrator
import com.brinoza.database.DatabaseBootstrap
import com.brinoza.deploy.receiver.CrashLoopGuard

import io.ktor.server.application.Application
import io.ktor.server.application.log
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.EngineSSLConnectorBuilder
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine

import java.net.ServerSocket
import java.sql.Connection
import java.sql.DriverManager

import kotlin.system.exitProcess

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

/**
 * Binds every IPv4 interface; the startup log line prints this literal address rather than a
 * reachable one.
 */
private const val BIND_HOST = "0.0.0.0"

private const val KEY_SERVER_URL = "https://keyserver.example"
/**
 * Six hours, 21,600,000 ms, between embedded-cluster dumps.
 */
private const val DUMP_INTERVAL_MS = 6 * 60 * 60 * 1000L
/**
 * Applied to Netty's callGroupSize in both engine configurations.
 */
private const val CALL_GROUP_SIZE = 64
/** The crash-loop guard's window: a start that runs this long is marked stable. */
private const val CRASH_WINDOW_MS = 120_000L
private val LOG = LoggerFactory.getLogger("com.brinoza.burrow")

fun run() {
    val config = AppConfig.load()

    // A previous instance may still hold the port; wait for it to be released.
    waitForPortRelease(config.port())

    val guard = CrashLoopGuard(config.dataDir(), config.crashGuardJar())
    if (!guard.checkStartup()) {
        // Startup refused by the crash-loop guard: a supervised run exits with code 42, a dev run just stops.
        if (RestartScheduler.isSupervised()) {
            exitProcess(42)
        }
        return
    }

    // Without a configured JDBC URL Burrow runs its own embedded cluster.
    val embedded = if (config.jdbcUrl() == null) EmbeddedCluster(config.dataDir()) else null
    if (embedded != null) {
        RootGuard.exitIfRoot()
        // Registered before start() so a JVM exit during any later startup step still stops the
        // cluster.
        Runtime.getRuntime().addShutdownHook(Thread { shutdownCluster(embedded) })
    }
    val clusterConn = embedded?.start()
    // Connection details from the embedded cluster take precedence over the configured ones.
    val jdbcUrl = clusterConn?.jdbcUrl ?: config.jdbcUrl()!!
    // Without cluster or configured credentials the user falls back to "ratel" and the password to
    // an empty string; openConnection repeats these defaults.
    val dbUser = clusterConn?.user ?: config.dbUser() ?: "ratel"
    val dbPassword = clusterConn?.password ?: config.dbPassword() ?: ""
    DatabaseBootstrap.openDatabase(jdbcUrl, dbUser, dbPassword, 8, clusterConn?.admin ?: config.dbAdmin())
    // Runs only after the bootstrap has opened the database against the cluster.
    embedded?.finishStartup()

    // The callbacks capture `embedded` and resolve connections on each call, not once at startup.
    val services = AppServices.create(
        config = config,
        crashLoopGuard = guard,
        handover = { updateWithDump(embedded) },
        backupSourceDb = { openConnection(embedded, config) },
        restoreSuperuserDb = { openAdminConnection(embedded, config) },
    )

    SecretAadMigrator(services.masterKeyRing).migrate()

    // Settings are read once here, so enabling auto-update later does not start these schedulers
    // from this code.
    val settingsAtStartup = services.settingsStore.settings
    if (settingsAtStartup.autoUpdate && !settingsAtStartup.restrictToLocalNetwork) {
        services.autoUpdateScheduler.start()
        services.autoUpdateWatcher.start()
    }

    // Periodic dump of the embedded cluster on a daemon thread.
    if (embedded != null) {
        // Daemon, so this endless loop never keeps the JVM alive after the server stops.
        Thread { runPeriodicDump(embedded) }.apply {
            isDaemon = true
            name = "burrow-dump"
        }.start()
    }

    services.machineExpiry.start()
    services.backupScheduler.start()

    val cert = services.tlsCertificate
    val server = if (cert == null) {
        embeddedServer(
            Netty,
            configure = { configurePlainEngine(config, this) },
            module = { configureApplication(config, services) },
        )
    } else {
        embeddedServer(
            Netty,
            configure = { configureTlsEngine(cert, config, this) },
            module = { configureApplication(config, services) },
        )
    }
    // Set before start(wait = true) because that call blocks until the server stops.
    DrainHook.setDrainAction { gracePeriodMillis, timeoutMillis ->
        server.stop(gracePeriodMillis, timeoutMillis)
    }
    server.start(wait = true)
}

/**
 * Returns once [port] can be bound, or when [timeoutMs] has passed.
 */
private fun waitForPortRelease(port: Int, timeoutMs: Long = 30_000L) {
    // Polls every 250 ms, so the 30 s default allows about 120 bind attempts; on timeout it
    // returns without error and startup carries on.
    val deadline = System.currentTimeMillis() + timeoutMs
    var warned = false
    while (System.currentTimeMillis() < deadline) {
        // Binds and immediately closes a socket; any failure to bind counts as the port being
        // held.
        val free = runCatching { ServerSocket(port).use { true } }.getOrDefault(false)
        if (free) {
            // The release message is logged only if the "still held" message was logged first.
            if (warned) {
                LOG.info("Port {} released; starting", port)
            }
            return
        }
        if (!warned) {
            LOG.info("Port {} still held, waiting for it", port)
            warned = true
        }
        Thread.sleep(250)
    }
}

private fun shutdownCluster(embedded: EmbeddedCluster) {
    embedded.stop()
}

private fun updateWithDump(embedded: EmbeddedCluster?): Boolean {
    if (embedded != null) {
        try {
            // A failed dump is logged and not rethrown, so the drain below still runs and the
            // method always returns true.
            embedded.exportDump()
        } catch (e: Throwable) {
            LOG.error("dump before update failed: {}", e.message)
        }
    }
    DrainHook.runDrain()
    return true
}

/**
 * The `!!` holds because no embedded cluster exists only when a JDBC URL is configured.
 */
private fun openConnection(embedded: EmbeddedCluster?, config: AppConfig): Connection =
    embedded?.openConnection()
        ?: DriverManager.getConnection(config.jdbcUrl()!!, config.dbUser() ?: "ratel", config.dbPassword() ?: "")

/**
 * Without an embedded cluster this falls back to the same configured credentials as
 * openConnection.
 */
private fun openAdminConnection(embedded: EmbeddedCluster?, config: AppConfig): Connection =
    embedded?.openAdminConnection()
        ?: DriverManager.getConnection(config.jdbcUrl()!!, config.dbUser() ?: "ratel", config.dbPassword() ?: "")

private fun runPeriodicDump(embedded: EmbeddedCluster) {
    while (true) {
        // Sleeps before dumping, so the first dump comes six hours after startup; catching
        // Throwable keeps the loop alive after a failed dump.
        Thread.sleep(DUMP_INTERVAL_MS)
        try {
            embedded.exportDump()
        } catch (e: Throwable) {
            LOG.warn("scheduled dump failed: {}", e.message)
        }
    }
}

/**
 * A single unencrypted connector on the configured port, with HTTP/2 disabled.
 */
private fun configurePlainEngine(config: AppConfig, configuration: NettyApplicationEngine.Configuration) {
    configuration.callGroupSize = CALL_GROUP_SIZE
    configuration.enableHttp2 = false
    val connectors = configuration.connectors
    connectors.add(
        EngineConnectorBuilder().also {
            it.port = config.port()
            it.host = BIND_HOST
        },
    )
}

private fun keyPassword(cert: TlsCertificate): CharArray = cert.password()

private fun configureTlsEngine(cert: TlsCertificate, config: AppConfig, configuration: NettyApplicationEngine.Configuration) {
    configuration.callGroupSize = CALL_GROUP_SIZE
    configuration.enableHttp2 = false
    val connectors = configuration.connectors
    // The TLS connector on the main port; the same password lambda serves both the key store and
    // the private key, and is invoked on demand.
    connectors.add(EngineSSLConnectorBuilder(cert.keyStore(), cert.keyAlias(), { keyPassword(cert) }) { keyPassword(cert) }.also {
        it.port = config.port(); it.host = BIND_HOST
    })
    // An optional second, unencrypted connector, only when a plain HTTP port is configured.
    config.plainHttpPort()?.let { plainPort ->
        connectors.add(EngineConnectorBuilder().also { it.port = plainPort; it.host = BIND_HOST })
    }
    // The redirect handler sits at the front of every channel pipeline.
    configuration.channelPipelineConfig = {
        addFirst("plain-http-redirect", HttpRedirectHandler(config.port()))
    }
}

fun Application.configureApplication(
    config: AppConfig,
    services: AppServices,
) {
    val certificate = services.tlsCertificate
    val development = config.development()
    // `distinct()` drops duplicates, for example when the gate and relay origins are the
    // same.
    val allowedOrigins = listOf(config.gateOrigin(), config.relayOrigin(), KEY_SERVER_URL).distinct()

    // Setup and the interceptors are installed before registerRoutes, so they are in place for
    // every route.
    ApplicationSetup.install(this, development, allowedOrigins)
    if (certificate != null) {
        AcmeChallengeRoutes.installAcmeInterceptor(this) { token -> services.challengeStore.findToken(token) }
    }
    RemoteAccessRoutes.installLocalNetworkGuard(this, services.localNetworkPolicy)
    WebRoutes.installCacheControl(this)

    registerRoutes(services)

    // The relay session and its fallback check run when remote access through the relay is on.
    services.originRefresher.refresh()
    val startSettings = services.settingsStore.settings
    if (startSettings.relayEnabled && !startSettings.restrictToLocalNetwork) {
        // Either service may be null; then the safe call does nothing.
        services.authSession?.start()
        services.relayFallbackPublisher?.enable()
    }

    // A start that stays up through the crash window is stable: the crash-loop guard forgets it.
    launch {
        delay(CRASH_WINDOW_MS)
        services.crashLoopGuard.markStable()
    }

    // Periodically refresh the cached update version.
    if (!services.settingsStore.settings.restrictToLocalNetwork) {
        // Launched in the Application scope, so the loop ends when the application stops; failures
        // are swallowed and the first refresh waits one poll interval.
        launch {
            while (isActive) {
                delay(config.updatePollIntervalMs())
                runCatching { services.updateChecker.refresh() }
            }
        }
    }

    // Poll the cached version and notify the console when it changes.
    launch {
        // Last notified version; resetting it on null means a version that disappears and returns
        // is announced again: null, "1.2", "1.2", null, "1.2" records two events.
        var previous: String? = null
        while (isActive) {
            delay(config.updatePollIntervalMs())
            runCatching {
                val version = services.updateChecker.latestVersion()
                if (version != null && version != previous) {
                    previous = version
                    BurrowEventSink.record(BurrowEventSink.updateAvailable)
                } else if (version == null) {
                    previous = null
                }
            }
        }
    }

    // Every 12 hours: renew an ACME certificate with fewer than 30 days left, then schedule a restart.
    val acmeIssuer = services.acmeCertificateIssuer
    if (acmeIssuer != null && !services.settingsStore.settings.restrictToLocalNetwork) {
        launch {
            while (isActive) {
                // 12 hours, 43,200,000 ms.
                delay(12 * 60 * 60_000L)
                runCatching {
                    val current = services.settingsStore.settings
                    val existing = services.tlsCertificate
                    if (existing != null) {
                        val primaryDomain = current.customDomain
                        val contactEmail = current.acmeEmail
                        val renewing = current.certMode == "acme" && primaryDomain != null && contactEmail != null
                        // Integer division floors: 29.9 days left gives 29, which renews; an
                        // expired certificate gives a negative count and also renews.
                        val daysLeft = (existing.expiresAtMillis() - System.currentTimeMillis()) / 86_400_000L
                        // The `!!` cannot fail because `renewing` is checked first and `&&`
                        // short-circuits; issueCertificate runs only when renewal is due.
                        if (renewing && daysLeft < 30 && acmeIssuer.issueCertificate(primaryDomain!!, contactEmail!!)) {
                            // Wrapped in its own runCatching so an audit failure still lets the
                            // restart be scheduled.
                            runCatching { services.auditLog.record(AuditActor.system(), AuditEvent.ReplaceCertificate(source = "acme")) }
                            RestartScheduler.scheduleRestart()
                        }
                    }
                }
            }
        }
    }

    val boundIdentity = services.accessStore.findIdentity()
    // Startup log shows the bound identity's slug, or that the instance still awaits setup.
    val mode = when {
        boundIdentity != null -> "claimed as ${boundIdentity.slug}"
        else -> "unclaimed — awaiting setup"
    }
    val scheme = if (certificate != null) "https" else "http"
    log.info("ratel-burrow ${services.version} started on $scheme://$BIND_HOST:${config.port()} (${config.environment()}) — $mode")
    if (certificate != null) {
        log.info(
            "TLS: self-terminated, ${if (certificate.isSelfSigned()) "self-signed" else "custom"} cert " +
                "— SHA-256 ${certificate.fingerprint()}",
        )
    }
}

/**
 * Arguments are ignored; all settings come from AppConfig.load().
 */
fun main(args: Array<String>) = run()
