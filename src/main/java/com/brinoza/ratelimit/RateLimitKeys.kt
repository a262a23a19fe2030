/*
 * Builds ClientKeyExtractor lambdas that turn a Ktor call into a rate-limit key: client IP,
 * session user id, bearer token prefix, path, headers, path parameters, combinations of these, or
 * an email taken from a cached request body. Settings live in the object's fields, which configure
 * replaces all at once. Extractors read those fields on every request, so extractors handed out
 * earlier follow a later configure. The resolved IP and the derived user id are stored in call
 * attributes, so later lookups within the same call reuse them instead of recomputing.
 */
package com.brinoza.ratelimit

import io.ktor.server.request.header
import io.ktor.server.request.path

object RateLimitKeys {
    /**
     * Until configure runs, forwarded headers are ignored and only loopback peers would count as
     * trusted proxies.
     */
    private var trustProxy: Boolean = false
    private var trustedProxies: List<String> = listOf("127.0.0.1/32", "::1/128")
    private var forwardedHeadersDisabled: Boolean = true
    private var cookieMapper: ((String) -> String?)? = null
    private var internalSecret: String? = null
    private var cookieName: String? = null
    private var clientKeyResolver: ((io.ktor.server.application.ApplicationCall) -> String?)? = null

    fun configure(
        trustProxy: Boolean,
        trustedProxies: List<String>,
        forwardedHeadersDisabled: Boolean,
        cookieMapper: ((String) -> String?)? = null,
        internalSecret: String? = null,
        cookieName: String? = null,
        clientKeyResolver: ((io.ktor.server.application.ApplicationCall) -> String?)? = null
    ) {
        this.trustProxy = trustProxy
        this.trustedProxies = trustedProxies
        this.forwardedHeadersDisabled = forwardedHeadersDisabled
        this.cookieMapper = cookieMapper
        this.internalSecret = internalSecret
        this.cookieName = cookieName
        this.clientKeyResolver = clientKeyResolver
    }

    /**
     * If the call has no user id yet, this maps the named cookie through cookieMapper and stores
     * the id, so resolveSessionKey in the same call returns it without mapping again.
     */
    fun isSessionAuthenticated(call: io.ktor.server.application.ApplicationCall): Boolean {
        if (call.attributes.getOrNull(AttributeKeys.userIdKey) != null) return true
        val name = cookieName ?: return false
        val cookie = call.request.cookies[name] ?: return false
        val userId = cookieMapper?.invoke(cookie) ?: return false
        call.attributes.put(AttributeKeys.userIdKey, userId)
        return true
    }

    fun isInternalRequest(call: io.ktor.server.application.ApplicationCall): Boolean {
        val secret = internalSecret ?: return false
        val provided = call.request.headers["X-Internal-Secret"] ?: return false
        // MessageDigest.isEqual compares the whole byte arrays rather than returning at the first
        // differing byte.
        return java.security.MessageDigest.isEqual(
            provided.toByteArray(Charsets.UTF_8),
            secret.toByteArray(Charsets.UTF_8)
        )
    }

    fun resolveClientIp(call: io.ktor.server.application.ApplicationCall): String {
        // An IP cached earlier in the call wins over both the custom resolver and header parsing.
        call.attributes.getOrNull(AttributeKeys.clientIpKey)?.let { return it }

        clientKeyResolver?.let { resolver ->
            val resolved = resolver(call)
            // A null or blank resolver result falls through to the address-based resolution below.
            if (!resolved.isNullOrBlank()) {
                val trimmed = resolved.trim()
                call.attributes.put(AttributeKeys.clientIpKey, trimmed)
                return trimmed
            }
        }

        val remoteIp = call.request.local.remoteAddress.trim().let {
            if (it == "localhost") "127.0.0.1" else it
        }

        // Headers are read only when trustProxy is on and the direct peer falls inside a trusted
        // CIDR. The order is CF-Connecting-IP, then X-Real-Client-IP, then X-Forwarded-For and
        // X-Real-IP if forwardedHeadersDisabled is false, and finally the peer address.
        val clientIp = if (trustProxy && isTrustedProxy(remoteIp, trustedProxies)) {
            readForwardedIp(call, "CF-Connecting-IP")
                ?: readForwardedIp(call, "X-Real-Client-IP")
                ?: if (!forwardedHeadersDisabled) {
                    readForwardedIp(call, "X-Forwarded-For") ?: readForwardedIp(call, "X-Real-IP")
                } else {
                    null
                }
                ?: remoteIp
        } else {
            remoteIp
        }

        call.attributes.put(AttributeKeys.clientIpKey, clientIp)
        return clientIp
    }

    private val ipKey = ClientKeyExtractor { call -> resolveClientIp(call) }

    fun ipKey(): ClientKeyExtractor = ipKey

    private fun readForwardedIp(call: io.ktor.server.application.ApplicationCall, header: String): String? {
        val value = call.request.header(header) ?: return null
        val ip = value.split(",").firstOrNull()?.trim() ?: return null
        val ipPattern = Regex("^[0-9a-fA-F:.]+$")
        // The value may contain only hex digits, colons and dots; anything that getByName then
        // rejects also yields null.
        if (!ipPattern.matches(ip)) return null
        return try {
            java.net.InetAddress.getByName(ip)
            ip
        } catch (_: Exception) {
            null
        }
    }

    private fun isTrustedProxy(ip: String, proxies: List<String>): Boolean {
        val addr = try {
            java.net.InetAddress.getByName(ip)
        } catch (_: Exception) {
            return false
        }
        return proxies.any { matchesCidr(addr, it) }
    }

    /**
     * A missing prefix means the full address length, 32 bits for IPv4 and 128 for IPv6. A
     * non-numeric prefix, an unparseable base address or a different address family returns false.
     */
    private fun matchesCidr(addr: java.net.InetAddress, cidr: String): Boolean {
        val parts = cidr.split("/", limit = 2)
        val base = try {
            java.net.InetAddress.getByName(parts[0])
        } catch (_: Exception) {
            return false
        }
        val prefix = if (parts.size == 2) parts[1].toIntOrNull() ?: return false else base.address.size * 8
        val addrBytes = addr.address
        val baseBytes = base.address
        if (addrBytes.size != baseBytes.size) return false
        // The address is compared in whole bytes first, then by the leftover bits. For example,
        // /20 gives 2 whole bytes and 4 leftover bits.
        val bytes = prefix / 8
        val bits = prefix % 8
        for (i in 0 until bytes) {
            if (addrBytes[i] != baseBytes[i]) return false
        }
        if (bits > 0 && bytes < addrBytes.size) {
            // With 4 leftover bits the mask is 0xF0, so only the top half of the third byte is
            // compared.
            val mask = (0xFF shl (8 - bits)) and 0xFF
            if ((addrBytes[bytes].toInt() and mask) != (baseBytes[bytes].toInt() and mask)) return false
        }
        return true
    }

    private fun resolveSessionKey(call: io.ktor.server.application.ApplicationCall): String? {
        val userId = call.attributes.getOrNull(AttributeKeys.userIdKey)
        if (userId != null) return userId.toString()

        if (cookieName == null) return null
        val cookie = call.request.cookies[cookieName!!] ?: return null
        val mapper = cookieMapper ?: return null
        val derived = mapper(cookie) ?: return null
        call.attributes.put(AttributeKeys.userIdKey, derived)
        return derived
    }

    private val sessionKey = ClientKeyExtractor { call -> resolveSessionKey(call) }

    fun getSessionKey(): ClientKeyExtractor = sessionKey

    /**
     * Only tokens starting with "sk_" produce a key, which is the first 24 characters after
     * "Bearer ".
     */
    private fun resolveBearerToken(call: io.ktor.server.application.ApplicationCall): String? {
        val auth = call.request.header("Authorization") ?: return null
        if (!auth.startsWith("Bearer sk_")) return null
        return auth.removePrefix("Bearer ").take(24)
    }

    private val bearerKey = ClientKeyExtractor { call -> resolveBearerToken(call) }

    fun getBearerKey(): ClientKeyExtractor = bearerKey

    private fun resolvePath(call: io.ktor.server.application.ApplicationCall): String {
        return call.request.path()
    }

    private val pathKey = ClientKeyExtractor { call -> resolvePath(call) }

    fun getPathKey(): ClientKeyExtractor = pathKey

    fun headerKey(name: String): ClientKeyExtractor = ClientKeyExtractor { call ->
        call.request.header(name)
    }

    fun uuidHeaderKey(name: String): ClientKeyExtractor = ClientKeyExtractor { call ->
        val raw = call.request.header(name) ?: return@ClientKeyExtractor null
        try {
            // Parsing and reprinting normalizes the text, so upper- and lower-case forms of the
            // same UUID give one key; text that fails to parse gives null.
            java.util.UUID.fromString(raw).toString()
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    fun pathParamKey(name: String): ClientKeyExtractor = ClientKeyExtractor { call ->
        call.parameters[name]
    }

    fun compositeKey(vararg keys: ClientKeyExtractor): ClientKeyExtractor = ClientKeyExtractor { call ->
        val parts = keys.mapNotNull { it.extract(call) }
        if (parts.size == keys.size) parts.joinToString(":") else null
    }

    fun firstKey(vararg keys: ClientKeyExtractor): ClientKeyExtractor = ClientKeyExtractor { call ->
        keys.firstNotNullOfOrNull { it.extract(call) }
    }

    fun ClientKeyExtractor.mappedKey(map: (String) -> String): ClientKeyExtractor = ClientKeyExtractor { call ->
        this@mappedKey.extract(call)?.let(map)
    }

    fun defaultKey(): ClientKeyExtractor = ClientKeyExtractor { call -> extractEmail(call) }

    private fun extractEmail(call: io.ktor.server.application.ApplicationCall): String? {
        // This works only if something earlier stored the body under cachedBodyKey; otherwise the
        // key is null. The first "email" string value found is lowercased, so case variants share
        // one key.
        val body = call.attributes.getOrNull(AttributeKeys.cachedBodyKey) ?: return null
        val pattern = "\"email\"\\s*:\\s*\"([^\"]+)\"".toRegex()
        val match = pattern.find(body) ?: return null
        return match.groupValues[1].lowercase()
    }
}
