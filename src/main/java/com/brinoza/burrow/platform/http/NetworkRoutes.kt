/*
 * Registers the HTTP routes under /v1/network, which report and change the burrow's domain, TLS
 * certificate and restart state. Each handler first asks principalResolver for the NETWORK
 * capability and stops if that yields null. It then validates its input and saves settings and an
 * audit record inside one Exposed transaction before responding. Certificate changes write through
 * TlsCertificate into dataDir, but the running server keeps the certificate it loaded, so
 * responses report restartRequired and GET compares fingerprints to show a pending restart. ACME
 * issuance runs on its own daemon thread, and clients follow it through
 * acmeCertificateIssuer.status.
 */
package com.brinoza.burrow.platform.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.RestartScheduler
import com.brinoza.burrow.platform.network.LocalAddressResolver
import com.brinoza.burrow.platform.tls.TlsCertificate
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import org.jetbrains.exposed.sql.transactions.transaction
import java.util.Base64

/**
 * Limit on the decoded PKCS12 file, 512 * 1024 = 524,288 bytes; it is checked after Base64
 * decoding, so the encoded field may be about a third longer.
 */
private const val MAX_CERTIFICATE_BYTES = 512 * 1024

/**
 * Routes under /v1/network: the burrow's custom domain, its TLS certificate
 * (uploaded, self-signed or issued through ACME) and restarting the burrow.
 */
object NetworkRoutes {
    /**
     * Delegates to the Route extension below, so both entry points register the same routes.
     */
    fun registerRoutes(route: Route, services: AppServices) = route.registerNetworkRoutes(services)
}

fun Route.registerNetworkRoutes(services: AppServices) {
    route("/v1/network") {
        get {
            // A null result ends the handler at once, with nothing further sent from this code.
            services.principalResolver.requireCapability(call, BurrowSurface.NETWORK, Verb.READ)
                ?: return@get
            val settings = services.settingsStore.settings
            val cert = services.tlsCertificate
            val scheme = if (cert != null) "https" else "http"
            val customDomain = settings.customDomain
            val port = services.port
            val host = customDomain ?: LocalAddressResolver.localAddress
            val localAddress = LocalAddressResolver.localAddress?.let { "$it:${services.port}" }
            val advertisedUrl = host?.let { "$scheme://$it:${services.port}" }
            // The on-disk fingerprint is read only when a certificate is loaded, because
            // restartPending below needs both values.
            val fileFingerprint = cert?.let { TlsCertificate.fingerprintOf(services.dataDir) }
            // A restart is pending when the certificate stored on disk differs
            // from the one the server loaded.
            val restartPending = cert != null && fileFingerprint != null && fileFingerprint != cert.fileFingerprint()
            // Mirrors the isInstalled check that POST /restart enforces.
            val canRestart = services.isInstalled
            val certificateSource = when {
                cert == null -> "none"
                cert.isSelfSigned() -> "self-signed"
                else -> "custom"
            }
            // Only reported while certificates are managed through ACME.
            val acmeStatus = if (settings.certMode == "acme") services.acmeCertificateIssuer?.status else null
            // All machines are loaded, but only the enabled ones are counted.
            val machines = services.machineRepository.findAll()
            call.respond(
                HttpStatusCode.OK,
                NetworkView(
                    tlsEnabled = cert != null,
                    certSource = certificateSource,
                    fingerprint = cert?.fingerprint(),
                    subject = cert?.subject(),
                    customDomain = customDomain,
                    localAddress = localAddress,
                    bindPort = port,
                    advertisedUrl = advertisedUrl,
                    restartPending = restartPending,
                    canRestart = canRestart,
                    certMode = settings.certMode,
                    acmeEmail = settings.acmeEmail,
                    acme = acmeStatus,
                    httpConfigured = services.httpPort != null,
                    enrolledMachines = machines.count { it.isEnabled })
            )
        }
        put {
            val principal = services.principalResolver.requireCapability(call, BurrowSurface.NETWORK, Verb.WRITE)
                ?: return@put
            // Any failure to parse the body, such as malformed JSON or missing fields, becomes
            // null and gets a 400.
            val request = runCatching { call.receive<UpdateNetworkRequest>() }.getOrNull()
            if (request == null) {
                call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
                return@put
            }
            // Trims and lowercases the domain, so "  Vault.Example.com " is stored as
            // "vault.example.com"; a null or blank value becomes null, which clears the custom
            // domain.
            val domain = request.customDomain?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
            // Only the shape of the domain is checked, not whether it resolves.
            if (domain != null && !isValidDomain(domain)) {
                call.respond(
                    HttpStatusCode.BadRequest,
                    ApiError("Enter a valid domain name (e.g. vault.example.com).")
                )
                return@put
            }
            // Only a self-signed certificate is regenerated for the new domain.
            val regenerate = services.tlsCertificate?.isSelfSigned() == true
            // Saving the settings and writing the audit record share one transaction, so they are
            // committed together.
            transaction {
                services.settingsStore.saveSettings(services.settingsStore.settings.copy(customDomain = domain))
                services.auditLog.record(
                    principal.toAuditActor(),
                    AuditEvent.ChangeNetwork(customDomain = domain),
                    ip = ClientAddressResolver.resolveClientAddress(call)
                )
            }
            if (regenerate) {
                // Any exception from regeneration is discarded; restartRequired in the response
                // comes from regenerate, not from whether this call succeeded.
                runCatching { TlsCertificate.selfSigned(services.dataDir, domain, LocalAddressResolver.localAddress) }
            }
            call.respond(HttpStatusCode.OK, NetworkChangeResult(restartRequired = regenerate))
        }
        post("/certificate") {
            val principal = services.principalResolver.requireCapability(call, BurrowSurface.NETWORK, Verb.WRITE)
                ?: return@post
            // With no certificate loaded, the server runs plain HTTP, so the request is refused
            // with 409 before the body is read.
            if (services.tlsCertificate == null) {
                call.respond(
                    HttpStatusCode.Conflict,
                    ApiError("This burrow serves plain HTTP; TLS is terminated upstream, so there's no certificate to manage here.")
                )
                return@post
            }
            val request = runCatching { call.receive<UploadCertificateRequest>() }.getOrNull()
            if (request == null) {
                call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
                return@post
            }
            // The basic decoder throws on characters outside the Base64 alphabet, and runCatching
            // turns that into null.
            val bytes = runCatching { Base64.getDecoder().decode(request.pkcs12Base64) }.getOrNull()
            if (bytes == null) {
                call.respond(HttpStatusCode.BadRequest, ApiError("The certificate file couldn't be decoded."))
                return@post
            }
            // Accepts 1 to 524,288 decoded bytes; an empty field decodes to zero bytes and is
            // refused here.
            if (bytes.isEmpty() || bytes.size > MAX_CERTIFICATE_BYTES) {
                call.respond(HttpStatusCode.BadRequest, ApiError("The certificate file is empty or too large."))
                return@post
            }
            val result = runCatching {
                // The password is passed as a char array; any exception's message is returned to
                // the client, and a generic message is used if the exception has none.
                TlsCertificate.fromPkcs12(services.dataDir, bytes, request.password.toCharArray())
            }
            val cert = result.getOrNull()
            if (cert == null) {
                call.respond(
                    HttpStatusCode.BadRequest,
                    ApiError(result.exceptionOrNull()?.message
                        ?: "The file isn't a valid PKCS12 certificate, or the password is wrong.")
                )
                return@post
            }
            transaction {
                // Switching certMode away from "acme" means GET stops reporting ACME status.
                services.settingsStore.saveSettings(services.settingsStore.settings.copy(certMode = "manual"))
                services.auditLog.record(
                    principal.toAuditActor(),
                    AuditEvent.ReplaceCertificate("uploaded"),
                    ip = ClientAddressResolver.resolveClientAddress(call)
                )
            }
            call.respond(HttpStatusCode.OK, NetworkChangeResult(restartRequired = true, fingerprint = cert.fingerprint()))
        }
        post("/certificate/self-signed") {
            val principal = services.principalResolver.requireCapability(call, BurrowSurface.NETWORK, Verb.WRITE)
                ?: return@post
            if (services.tlsCertificate == null) {
                call.respond(
                    HttpStatusCode.Conflict,
                    ApiError("This burrow serves plain HTTP; TLS is terminated upstream, so there's no certificate to manage here.")
                )
                return@post
            }
            // Uses the saved custom domain, which may be null, and the local address, then builds
            // the certificate before the settings change is committed.
            val cert = TlsCertificate.selfSigned(
                services.dataDir, services.settingsStore.settings.customDomain, LocalAddressResolver.localAddress
            )
            transaction {
                services.settingsStore.saveSettings(services.settingsStore.settings.copy(certMode = "self_signed"))
                services.auditLog.record(
                    principal.toAuditActor(),
                    AuditEvent.ReplaceCertificate("self-signed"),
                    ip = ClientAddressResolver.resolveClientAddress(call)
                )
            }
            call.respond(HttpStatusCode.OK, NetworkChangeResult(restartRequired = true, fingerprint = cert.fingerprint()))
        }
        post("/certificate/acme") {
            val principal = services.principalResolver.requireCapability(call, BurrowSurface.NETWORK, Verb.WRITE)
                ?: return@post
            // The checks run in a fixed order: issuer present, HTTP port configured, domain set,
            // body parsed, email plausible, no issuance already running. The first one that fails
            // decides the error.
            val acmeIssuer = services.acmeCertificateIssuer
            if (acmeIssuer == null) {
                call.respond(
                    HttpStatusCode.Conflict,
                    ApiError("This burrow serves plain HTTP; TLS is terminated upstream, so there's no certificate to manage here.")
                )
                return@post
            }
            if (services.httpPort == null) {
                call.respond(
                    HttpStatusCode.Conflict,
                    ApiError("Set BURROW_HTTP_PORT and forward port 80 to it, so Let's Encrypt can reach the domain-validation challenge.")
                )
                return@post
            }
            val customDomain = services.settingsStore.settings.customDomain
            if (customDomain == null) {
                call.respond(
                    HttpStatusCode.Conflict,
                    ApiError("Set a custom domain first \u2014 Let's Encrypt issues a certificate for that domain.")
                )
                return@post
            }
            val request = runCatching { call.receive<EnableAcmeRequest>() }.getOrNull()
            if (request == null) {
                call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
                return@post
            }
            val email = request.email.trim()
            // Only a loose check is made: the trimmed email must contain "@" and be at most 254
            // characters.
            if (!email.contains("@") || email.length > 254) {
                call.respond(
                    HttpStatusCode.BadRequest,
                    ApiError("Enter a valid contact email \u2014 Let's Encrypt uses it for expiry notices.")
                )
                return@post
            }
            // This check runs before the settings are saved, so a refused request leaves certMode
            // and acmeEmail unchanged.
            if (acmeIssuer.status.state == "issuing") {
                call.respond(HttpStatusCode.Conflict, ApiError("A certificate request is already in progress. Wait for it to finish before starting another."))
                return@post
            }
            transaction {
                // The mode switch is audited as a network change; a certificate replacement is
                // recorded only later, by the worker thread.
                services.settingsStore.saveSettings(services.settingsStore.settings.copy(certMode = "acme", acmeEmail = email))
                services.auditLog.record(
                    principal.toAuditActor(),
                    AuditEvent.ChangeNetwork(customDomain = customDomain),
                    ip = ClientAddressResolver.resolveClientAddress(call)
                )
            }
            // Issuance runs on a background thread; the request is answered
            // right away and the replacement is audited only on success.
            val actor = principal.toAuditActor()
            // The actor and client address are resolved here, on the request, and captured,
            // because the thread may run after the response is sent.
            val clientAddress = ClientAddressResolver.resolveClientAddress(call)
            // Marked as a daemon so it doesn't keep the JVM alive; it writes an audit record only
            // when issueCertificate returns true.
            Thread {
                if (acmeIssuer.issueCertificate(customDomain, email)) {
                    transaction {
                        services.auditLog.record(
                            actor,
                            AuditEvent.ReplaceCertificate("acme"),
                            ip = clientAddress
                        )
                    }
                }
            }.apply { isDaemon = true; name = "acme-issue" }.start()
            // The 202 reports restartRequired = false because issuance hasn't finished yet. Its
            // progress shows up as acmeStatus on GET /v1/network.
            call.respond(HttpStatusCode.Accepted, NetworkChangeResult(restartRequired = false))
        }
        post("/restart") {
            val principal = services.principalResolver.requireCapability(call, BurrowSurface.NETWORK, Verb.WRITE)
                ?: return@post
            if (!services.isInstalled) {
                call.respond(
                    HttpStatusCode.Conflict,
                    ApiError("This burrow isn't running under a process manager, so it can't restart itself. Restart it where it's hosted.")
                )
                return@post
            }
            transaction {
                services.auditLog.record(
                    principal.toAuditActor(),
                    AuditEvent.RestartBurrow,
                    ip = ClientAddressResolver.resolveClientAddress(call)
                )
            }
            // The 202 is sent before the restart is scheduled, so the client gets its answer
            // before the process goes down.
            call.respond(HttpStatusCode.Accepted, RestartResult(restarting = true))
            RestartScheduler.scheduleRestart()
        }
    }
}

/**
 * Checks only the domain's shape: total length 1 to 253, then each label separately.
 */
private fun isValidDomain(domain: String): Boolean {
    // Every dot-separated label must have the shape of a DNS label.
    if (domain.length !in 1..253) return false
    // A label is 1 to 63 lowercase letters, digits or hyphens, and it starts and ends with a
    // letter or digit. "vault.example.com" passes, while "-a.com", "a..com" and "example.com."
    // fail, the last two because of an empty label.
    val label = Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$")
    return domain.split('.').all { it.matches(label) }
}
