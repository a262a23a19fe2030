package com.brinoza.challenge

import java.io.ByteArrayOutputStream

/**
 * Envelope encryption under one master-key version. Each value gets its own random 32-byte data
 * key:
 *
 *  * the value is sealed with [AesGcm] under the data key, bound to the caller's AAD;
 *  * the data key is sealed with [AesGcm] under the master [key] with **no** AAD, so [rewrapKey]
 *    can move it to another master key without knowing what the value was bound to.
 *
 * [version] is the master-key generation [key] belongs to; it is stamped on every [WrappedKey] so
 * readers know which generation opens it.
 */
class KeyWrapper(private val key: ByteArray, private val version: Int) {

    /**
     * One sealed value: [ciphertext] is the value under its data key, [wrappedKey] the data key
     * under the master key of generation [keyVersion].
     */
    class WrappedKey(val ciphertext: ByteArray, val wrappedKey: ByteArray, val keyVersion: Int)

    /** Seals [message] under a fresh data key bound to [aad], and wraps that key under this master key. */
    fun generateAndWrap(message: ByteArray, aad: ByteArray): WrappedKey {
        val dataKey = RandomTokens.generateBytes(DATA_KEY_BYTES)
        try {
            return WrappedKey(encrypt(dataKey, message, aad), encrypt(key, dataKey, NO_AAD), version)
        } finally {
            dataKey.fill(0)
        }
    }

    /**
     * Unwraps [wrappedKey] with this master key and opens [ciphertext] with it under [aad]. A wrong
     * master key, a wrong [aad] or swapped arrays throw [javax.crypto.AEADBadTagException].
     */
    fun decryptWithWrappedKey(ciphertext: ByteArray, wrappedKey: ByteArray, aad: ByteArray): ByteArray {
        val dataKey = AesGcm.decrypt(key, wrappedKey, NO_AAD)
        try {
            return AesGcm.decrypt(dataKey, ciphertext, aad)
        } finally {
            dataKey.fill(0)
        }
    }

    /**
     * Unwraps [wrappedKey] with this master key and wraps the same data key under [newMasterKey].
     * The value's ciphertext is untouched and still opens with the result.
     */
    fun rewrapKey(wrappedKey: ByteArray, newMasterKey: ByteArray): ByteArray {
        val dataKey = AesGcm.decrypt(key, wrappedKey, NO_AAD)
        try {
            return encrypt(newMasterKey, dataKey, NO_AAD)
        } finally {
            dataKey.fill(0)
        }
    }

    /** One-shot [AesGcm.encryptStream]: nonce ‖ ciphertext ‖ tag as a single array. */
    private fun encrypt(sealingKey: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray {
        val buffer = ByteArrayOutputStream()
        AesGcm.encryptStream(sealingKey, buffer, aad).use { it.write(plain) }
        return buffer.toByteArray()
    }

    private companion object {
        const val DATA_KEY_BYTES = 32
        val NO_AAD = ByteArray(0)
    }
}
