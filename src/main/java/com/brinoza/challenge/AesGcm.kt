package com.brinoza.challenge

import java.io.FilterOutputStream
import java.io.OutputStream
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM with one layout for everything it seals:
 *
 *  * **12-byte random nonce ‖ ciphertext ‖ 16-byte tag**, the associated data bound but not stored.
 *
 * [encryptStream] writes that layout as a stream; [decrypt] reads it back in one piece.
 */
object AesGcm {

    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128

    /**
     * Writes a fresh nonce to [out] at once and returns a stream that encrypts what is written to
     * it into [out], bound to [aad]. Closing the returned stream writes the final block and the tag;
     * until then the ciphertext in [out] is incomplete. [out] itself is flushed but left open — the
     * caller owns it.
     */
    fun encryptStream(key: ByteArray, out: OutputStream, aad: ByteArray): OutputStream {
        val nonce = RandomTokens.generateBytes(NONCE_BYTES)
        val cipher = cipher(Cipher.ENCRYPT_MODE, key, nonce, aad)
        out.write(nonce)
        return CipherOutputStream(KeepOpen(out), cipher)
    }

    /**
     * Opens [data] as written by [encryptStream] under [key] and [aad]. A wrong key, wrong [aad] or
     * any altered byte throws [javax.crypto.AEADBadTagException].
     */
    fun decrypt(key: ByteArray, data: ByteArray, aad: ByteArray): ByteArray {
        val cipher = cipher(Cipher.DECRYPT_MODE, key, data.copyOfRange(0, NONCE_BYTES), aad)
        return cipher.doFinal(data, NONCE_BYTES, data.size - NONCE_BYTES)
    }

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray): Cipher =
        Cipher.getInstance(TRANSFORMATION).apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            updateAAD(aad)
        }

    /**
     * Passes writes through in bulk (FilterOutputStream would go byte by byte) and turns close into
     * flush, so closing the cipher stream never closes the caller's stream.
     */
    private class KeepOpen(out: OutputStream) : FilterOutputStream(out) {
        override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)

        override fun close() = flush()
    }
}
