package com.brinoza.burrow.access.auth

import com.brinoza.burrow.access.identity.AccessStore
import com.brinoza.burrow.access.identity.BurrowIdentity
import com.brinoza.deploy.signing.RequestSigner
import com.brinoza.security.gate.RelayCertRequest
import com.brinoza.security.gate.RelayCertResponse
import com.brinoza.security.gate.RelayHello
import com.brinoza.security.gate.TunnelAuthRequest
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The burrow's session with the relay at [issuer]. While started it authenticates with the slug and
 * handoff secret ([TunnelAuthRequest] → [RelayHello]), learns the relay domain, and keeps a
 * certificate for `<slug>.<relay domain>` ([RelayCertRequest] → [RelayCertResponse]) installed in
 * [terminator]. The exchange repeats every [REFRESH_MINUTES] minutes; a failure is retried then.
 * Nothing happens while the burrow is unclaimed.
 */
class AuthSession(
    issuer: String,
    private val identitySource: AccessStore,
    /** The local port relayed connections are meant for; [terminator] forwards to it. */
    val port: Int,
    private val terminator: RelayTlsTerminator,
    private val certificates: RelayCertificateManager,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val log = LoggerFactory.getLogger(AuthSession::class.java)
    private val baseUrl = issuer.trimEnd('/')
    private val httpClient: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    private val json = Json { ignoreUnknownKeys = true }
    private var scheduler: ScheduledExecutorService? = null

    /** The relay domain the relay announced, or null while no session is up. */
    @Volatile var relayDomain: String? = null
        private set

    /** Starts the session in the background; a second start while running does nothing. */
    @Synchronized
    fun start() {
        if (scheduler != null) return
        scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "relay-session").apply { isDaemon = true } }
            .also { it.scheduleWithFixedDelay(::connect, 0, REFRESH_MINUTES, TimeUnit.MINUTES) }
    }

    /** Ends the session and drops the relay certificate from [terminator]. */
    @Synchronized
    fun stop() {
        scheduler?.shutdownNow()
        scheduler = null
        relayDomain = null
        terminator.clear()
    }

    /** One exchange: hello, then a certificate when the stored one is missing or due. */
    private fun connect() {
        try {
            val identity = identitySource.findIdentity() ?: return
            val hello = hello(identity) ?: run {
                log.warn("Relay at {} refused or did not answer", baseUrl)
                return
            }
            relayDomain = hello.relayDomain
            val domain = "${identity.slug}.${hello.relayDomain}"
            if (certificates.needsCertificate(domain)) {
                val issued = requestCertificate(identity, certificates.csrPem(domain))
                val fullchain = issued?.fullchainPem
                    ?: run {
                        log.warn("Relay certificate for {} not issued: {}", domain, issued?.error)
                        return
                    }
                certificates.store(fullchain)
            }
            terminator.install(certificates.keyPair(), certificates.chain())
        } catch (e: Exception) {
            log.warn("Relay session failed: {}", e.message)
        }
    }

    /** The signature covers the path, time, nonce and slug, as [RequestSigner] signs gate calls. */
    private fun hello(identity: BurrowIdentity): RelayHello? {
        val (timestamp, nonce, signature) = sign(identity, HELLO_PATH, ByteArray(0))
        val body = json.encodeToString(TunnelAuthRequest.serializer(), TunnelAuthRequest(identity.slug, timestamp, nonce, signature))
        val response = post(HELLO_PATH, body, emptyMap()) ?: return null
        if (response.statusCode() !in 200..299) return null
        return runCatching { json.decodeFromString(RelayHello.serializer(), response.body()) }.getOrNull()
    }

    /** Sent with the same signed headers as the gate client's calls. */
    private fun requestCertificate(identity: BurrowIdentity, csrPem: String): RelayCertResponse? {
        val body = json.encodeToString(RelayCertRequest.serializer(), RelayCertRequest(csrPem))
        val (timestamp, nonce, signature) = sign(identity, CERTIFICATE_PATH, body.toByteArray(Charsets.UTF_8))
        val headers = mapOf(
            "X-Ratel-Deploy-Timestamp" to timestamp.toString(),
            "X-Ratel-Deploy-Nonce" to nonce,
            "X-Ratel-Deploy-Signature" to signature,
            "X-Ratel-Burrow" to identity.slug,
        )
        val response = post(CERTIFICATE_PATH, body, headers) ?: return null
        // A refusal still carries its reason in the body's error field.
        return runCatching { json.decodeFromString(RelayCertResponse.serializer(), response.body()) }.getOrNull()
    }

    /** A POST of [body] to [path] signed with the handoff secret: its time, nonce and signature. */
    private fun sign(identity: BurrowIdentity, path: String, body: ByteArray): Triple<Long, String, String> {
        val timestamp = clock()
        val nonce = RequestSigner.generateNonce()
        val signature = RequestSigner.computeSignature(
            secret = identity.handoffSecret,
            method = "POST",
            path = path,
            timestamp = timestamp,
            nonce = nonce,
            bodyHash = RequestSigner.sha256Hex(body),
            headers = mapOf("X-Ratel-Burrow" to identity.slug),
        )
        return Triple(timestamp, nonce, signature)
    }

    private fun post(path: String, body: String, headers: Map<String, String>): HttpResponse<String>? = try {
        val builder = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + path))
            .timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/json")
        for ((k, v) in headers) builder.header(k, v)
        httpClient.send(builder.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
    } catch (_: Exception) {
        null
    }

    companion object {
        const val HELLO_PATH = "/relay/hello"
        const val CERTIFICATE_PATH = "/relay/certificate"
        const val REFRESH_MINUTES = 10L
    }
}
