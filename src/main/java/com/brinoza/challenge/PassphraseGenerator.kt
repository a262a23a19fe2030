package com.brinoza.challenge

import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Backup passphrases: generating them, normalising what people type, and turning one into an
 * AES-256 key.
 *
 * A generated passphrase contains no whitespace or `-`, so [normalizePassphrase] leaves it
 * unchanged and the value stored as issued derives the same key as the value typed back.
 */
object PassphraseGenerator {

    /** Key-derivation id 1, as written in a backup header: PBKDF2-HMAC-SHA256. */
    private const val KDF_PBKDF2_SHA256 = 1
    private const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256"
    private const val PBKDF2_ITERATIONS = 600_000
    private const val KEY_BITS = 256
    private const val SALT_BYTES = 16

    /** 31 symbols without the look-alikes 0/o, 1/i/l, so a passphrase can be read aloud or copied by hand. */
    private const val ALPHABET = "23456789abcdefghjkmnpqrstuvwxyz"

    /** 24 symbols of 31 give about 119 bits. */
    private const val PASSPHRASE_LENGTH = 24

    private val random = SecureRandom()

    /** A fresh random salt for [deriveKey]. */
    fun generateSalt(): ByteArray = RandomTokens.generateBytes(SALT_BYTES)

    /**
     * The 32-byte key for [passphrase] and [salt] under key-derivation id [kdf]. Only id 1
     * (PBKDF2-HMAC-SHA256) exists; any other id throws. The caller zeroes the result.
     */
    fun deriveKey(passphrase: String, salt: ByteArray, kdf: Int = KDF_PBKDF2_SHA256): ByteArray {
        require(kdf == KDF_PBKDF2_SHA256) { "Unknown key-derivation id $kdf" }
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_BITS)
        try {
            return SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /**
     * Removes every whitespace character and `-`, the separators people add when typing a
     * passphrase in groups: `"abcd-efgh ijkl-mno"` (18 characters) gives `"abcdefghijklmno"` (15).
     */
    fun normalizePassphrase(s: String): String = s.filterNot { it.isWhitespace() || it == '-' }

    /** A new random passphrase of [PASSPHRASE_LENGTH] symbols, already in normalised form. */
    fun generatePassphrase(): String =
        String(CharArray(PASSPHRASE_LENGTH) { ALPHABET[random.nextInt(ALPHABET.length)] })
}
