/*
 * Produces and checks HMAC-SHA256 signatures over a canonical string. The string holds the method,
 * path, timestamp, nonce and body hash, each ending in a newline, followed by the headers sorted
 * and lowercased. validate checks for a blank secret, then clock skew, then the signature, then
 * records the nonce, and returns the first failure message or null on success.
 */
package com.brinoza.deploy.signing

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

/**
 * Deploy 请求签名与校验工具。
 */
object RequestSigner {

    private const val ALGORITHM = "HmacSHA256"
    private val random = SecureRandom()

    fun generateNonce(): String =
        ByteArray(16).also(random::nextBytes).toHex()

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

    fun computeSignature(
        secret: String,
        method: String,
        path: String,
        timestamp: Long,
        nonce: String,
        bodyHash: String,
        headers: Map<String, String> = emptyMap(),
    ): String {
        // Header 名按大小写不敏感排序并合并，再统一转小写参与签名
        val headerMaterial = headers.toSortedMap(String.CASE_INSENSITIVE_ORDER).entries
            .joinToString("") { "${it.key.lowercase()}:${it.value}\n" }
        // For example, POST on /a with timestamp 1000, nonce n, hash h and header Foo=1 gives the
        // lines POST, /a, 1000, n, h and foo:1, each ending in a newline.
        val canonical = buildString {
            append(method.uppercase()).append('\n')
            append(path).append('\n')
            append(timestamp).append('\n')
            append(nonce).append('\n')
            append(bodyHash).append('\n')
            append(headerMaterial)
        }
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), ALGORITHM))
        return mac.doFinal(canonical.toByteArray(Charsets.UTF_8)).toHex()
    }

    fun validate(
        secret: String,
        method: String,
        path: String,
        timestamp: Long,
        nonce: String,
        bodyHash: String,
        headers: Map<String, String>,
        signature: String,
        store: DeployNonceStore,
        now: Long = System.currentTimeMillis(),
    ): String? {
        if (secret.isBlank()) return "Channel secret not configured"

        // Because of abs, timestamps up to 30 s in the future pass as well as past ones; with now
        // 100000 and timestamp 65000 the age is 35000, so the request is rejected.
        val ageMillis = abs(now - timestamp)
        if (ageMillis > MAX_SKEW_MILLIS) {
            return "Request expired (age=${ageMillis}ms, max=${MAX_SKEW_MILLIS}ms)"
        }

        val expected = computeSignature(secret, method, path, timestamp, nonce, bodyHash, headers)
        if (!isEqualConstantTime(expected, signature)) return "Invalid signature"

        // Recording comes after the signature check, so a request that fails the signature never
        // uses up a nonce.
        if (!store.recordIfAbsent(nonce, now)) return "Replay detected (nonce already used)"
        return null
    }

    private fun isEqualConstantTime(left: String, right: String): Boolean {
        // Strings of different lengths return at once; strings of equal length are scanned in
        // full, OR-ing the difference of each character pair.
        if (left.length != right.length) return false
        var diff = 0
        for (i in left.indices) {
            diff = diff or (left[i].code xor right[i].code)
        }
        return diff == 0
    }

    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte MAC gives 64 characters.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    const val MAX_SKEW_MILLIS = 30_000L
    const val NONCE_TTL_MILLIS = 60_000L
}
