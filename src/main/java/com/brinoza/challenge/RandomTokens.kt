package com.brinoza.challenge

import java.security.SecureRandom
import java.util.Base64

/**
 * Random secrets from one shared [SecureRandom]: raw key bytes and URL-safe tokens.
 */
object RandomTokens {

    private val random = SecureRandom()
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    /** [n] fresh random bytes, e.g. a 32-byte master-key secret. */
    fun generateBytes(n: Int): ByteArray =
        ByteArray(n).also(random::nextBytes)

    /**
     * [bytes] random bytes as base64url without padding, so 32 bytes give a 43-character token that
     * is safe in URLs and headers.
     */
    fun generateToken(bytes: Int): String =
        encoder.encodeToString(generateBytes(bytes))
}
