package com.brinoza.challenge

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HMAC-SHA256 over raw bytes, used to sign and derive token keys.
 */
object HmacSha256 {

    private const val ALGORITHM = "HmacSHA256"

    /** The 32-byte HMAC-SHA256 of [data] under [key]. An empty [key] is rejected by the JDK. */
    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(key, ALGORITHM))
        return mac.doFinal(data)
    }
}
