package com.brinoza.challenge

import java.security.MessageDigest

/**
 * SHA-256 of text, as stored in the `token_hash` columns.
 */
object Sha256Hasher {

    /**
     * The SHA-256 of [s]'s UTF-8 bytes as 64 lowercase hex characters; masking to 0..255 makes
     * every byte exactly two digits.
     */
    fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}
