package com.brinoza.burrow.machines.http

import com.brinoza.burrow.platform.AppServices
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.Json

/**
 * With explicitNulls off, a null origin is left out of the JSON instead of being written as null.
 */
private val json = Json { encodeDefaults = false; explicitNulls = false }

/** Encodes a [BootstrapCode] as JSON in unpadded URL-safe Base64. */
fun buildLink(appServices: AppServices, baseUrl: String, rawToken: String): String {
    val pin = certificatePin(appServices, baseUrl)
    val codeJson = json.encodeToString(
        BootstrapCode.serializer(),
        BootstrapCode(url = baseUrl, token = rawToken, pin = pin),
    )
    return Base64.getUrlEncoder().withoutPadding().encodeToString(codeJson.toByteArray(Charsets.UTF_8))
}

/**
 * The certificate value to put in the link, or null when there is no certificate, or when the
 * certificate mode is "acme" and the host is neither under the relay domain nor an IP address.
 */
private fun certificatePin(appServices: AppServices, baseUrl: String): String? {
    val cert = appServices.tlsCertificate ?: return null
    val host = appServices.authSession?.relayDomain ?: appServices.relayDomain
    // The leading dot matches only subdomains of the relay domain, not the relay domain itself.
    if (host != null && extractHost(baseUrl).endsWith(".$host")) return cert.fingerprint()
    if (appServices.settingsStore.settings.certMode == "acme" && !isIpAddress(extractHost(baseUrl))) return null
    return cert.fingerprint()
}

private fun extractHost(value: String): String = value
    .substringAfter("://")
    .substringBefore('/')
    .substringBeforeLast(':')
    .removePrefix("[")
    .removeSuffix("]")
    .lowercase(java.util.Locale.ROOT)

/**
 * Any colon counts as IPv6, since extractHost has already removed the brackets and port.
 */
private fun isIpAddress(host: String): Boolean =
    host.isNotEmpty() && (host.all { it.isDigit() || it == '.' } || host.contains(':'))

/**
 * The burrow's public origin for phones outside the local network, or the reason there isn't
 * one. Prefers the public IP when it is reachable, then the relay subdomain.
 */
fun resolveAddress(appServices: AppServices): RemoteOrigin {
    val snapshot = appServices.settingsStore.settings
    if (snapshot.restrictToLocalNetwork) {
        return RemoteOrigin(null, "Remote access is off, so this only works on your network.")
    }
    val identity = appServices.accessStore.findIdentity()
        ?: return RemoteOrigin(null, "This burrow isn't claimed yet, so it has no address outside your network.")

    val port = snapshot.remoteAccessPort ?: appServices.port
    val reachability = appServices.burrowGateClient.getReachability(identity.slug, identity.handoffSecret, port)
    // A null check result, or one without a public IP, falls through to the relay.
    if (reachability?.reachable == true && reachability.publicIp != null) {
        val scheme = if (appServices.tlsCertificate != null) "https" else "http"
        return RemoteOrigin("$scheme://${reachability.publicIp}:$port", null)
    }
    // Otherwise fall back to the relay subdomain.
    if (!snapshot.relayEnabled) {
        return RemoteOrigin(null, "There's no direct route in and the relay is turned off, so this only works on your network.")
    }
    val relayDomain = appServices.authSession?.relayDomain ?: appServices.relayDomain
        ?: return RemoteOrigin(null, "No relay is configured, so this only works on your network.")
    return RemoteOrigin("https://${identity.slug}.$relayDomain", null)
}

/**
 * The first 8 bytes of the SHA-256 of the decoded key, in hex. A key that isn't valid Base64
 * is hashed as empty input.
 */
fun fingerprint(publicKeyBase64: String): String {
    // Every key that fails to decode hashes the same empty input, so all invalid keys share one
    // fingerprint.
    val der = runCatching { Base64.getDecoder().decode(publicKeyBase64) }.getOrDefault(ByteArray(0))
    val digest = MessageDigest.getInstance("SHA-256").digest(der)
    // Eight bytes give 16 hex characters, each byte padded to two digits.
    return digest.take(8).joinToString("") { "%02x".format(it) }
}

/**
 * A blank display name falls back to the slug, so "otter" shows as "Otter".
 */
fun displayName(appServices: AppServices): String =
    appServices.settingsStore.settings.displayName?.takeIf { it.isNotBlank() }
        ?: appServices.accessStore.findIdentity()?.slug
            ?.replaceFirstChar { it.uppercase() }
        ?: "Burrow"

/** The burrow's slug, or "burrow" when it isn't claimed. */
fun claimedName(appServices: AppServices): String =
    appServices.accessStore.findIdentity()?.slug ?: "burrow"
