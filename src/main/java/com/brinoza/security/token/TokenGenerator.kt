/*
 * Produces random tokens and SHA-256 digests by delegating to the challenge package's helpers.
 */
package com.brinoza.security.token

import com.brinoza.challenge.RandomTokens
import com.brinoza.challenge.Sha256Hasher

object TokenGenerator {
    fun generateRandomToken(): String = RandomTokens.generateToken(32)
    fun hashToken(value: String): String = Sha256Hasher.sha256(value)
}
