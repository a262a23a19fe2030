package com.brinoza.security

import io.ktor.util.AttributeKey
import java.security.SecureRandom
import java.util.Base64

/**
 * Attribute key and generator for the per-request CSP nonce.
 */
object CspNonce {
    /**
     * getNonce reads the per-call nonce through this key.
     */
    val NonceKey = AttributeKey<String>("csp-nonce")

    /**
     * One shared instance serves all requests; SecureRandom is thread-safe.
     */
    private val random = SecureRandom()

    fun generateNonce(): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        // 16 random bytes encode to 22 Base64 characters once padding is dropped.
        return Base64.getEncoder().withoutPadding().encodeToString(bytes)
    }
}
