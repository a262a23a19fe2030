package com.brinoza.burrow.machines.auth

import com.brinoza.challenge.Ed25519
import java.util.Base64
import kotlin.math.abs

/**
 * Verifies that a request was signed by a machine's private key.
 *
 * The canonical payload is the only thing the client signs; it must be
 * reproduced byte-for-byte by the client (see [canonicalPayload]).
 */
object RequestVerifier {

    /** Maximum allowed skew between the client timestamp and the server clock. */
    const val MAX_AGE_MILLIS: Long = 60_000

    /** The replay window, twice [MAX_AGE_MILLIS]. */
    const val REPLAY_WINDOW_MILLIS: Long = MAX_AGE_MILLIS * 2

    private const val LINE_SEPARATOR = '\n'
    private const val MAX_NONCE_LENGTH = 64
    private const val MAX_HEADER_LENGTH = 512

    private val decoder = Base64.getDecoder()

    /**
     * The exact bytes the client signs. Any mismatch makes verification fail.
     */
    fun canonicalPayload(
        challengeType: String,
        signedHeaderNames: List<String>,
        timestamp: Long,
        nonce: String,
        clientDescriptor: String,
    ): ByteArray {
        // Example: "login", ["host"], 1000, "n1", "cli" gives "login\nhost\n1000\nn1\ncli". An
        // empty header list drops that line: "login\n1000\nn1\ncli".
        val payload = buildString {
            append(challengeType)
            append(LINE_SEPARATOR)
            signedHeaderNames.forEach { append(it).append(LINE_SEPARATOR) }
            append(timestamp)
            append(LINE_SEPARATOR)
            append(nonce)
            append(LINE_SEPARATOR)
            // The client descriptor is covered by the signature.
            append(clientDescriptor)
        }
        // The client must encode with UTF-8 too; other characters change the signed bytes.
        return payload.toByteArray(Charsets.UTF_8)
    }

    /**
     * Verifies [signature] over the canonical payload. A null return means the
     * request is authentic and fresh; otherwise the string is the rejection
     * reason.
     *
     * @param publicKeyBase64 base64-encoded public key
     * @param signatureBase64 base64-encoded signature
     */
    fun verify(
        publicKeyBase64: String,
        challengeType: String,
        signedHeaderNames: List<String>,
        timestamp: Long,
        nonce: String,
        clientDescriptor: String,
        signatureBase64: String,
        nonceStore: NonceStore,
        now: Long = System.currentTimeMillis(),
    ): String? {
        // Reject framing characters and oversized fields: a raw newline could
        // shift canonical-payload boundaries.
        if (challengeType.indexOf(LINE_SEPARATOR) >= 0 ||
            nonce.indexOf(LINE_SEPARATOR) >= 0 ||
            clientDescriptor.indexOf(LINE_SEPARATOR) >= 0
        ) return "Malformed request field"
        // Header names may not contain newlines either, so the line count equals the list size
        // plus four.
        if (signedHeaderNames.any { it.indexOf(LINE_SEPARATOR) >= 0 }) return "Malformed request field"
        // These limits count UTF-16 chars, not encoded bytes.
        if (nonce.length > MAX_NONCE_LENGTH) return "Malformed request field"
        if (challengeType.length > MAX_HEADER_LENGTH ||
            clientDescriptor.length > MAX_HEADER_LENGTH ||
            signedHeaderNames.any { it.length > MAX_HEADER_LENGTH }
        ) return "Malformed request field"

        // abs also rejects timestamps in the future. With now=100_000, a timestamp of 40_000
        // passes and 39_999 fails, which gives a 120s window in total.
        val skew = abs(now - timestamp)
        if (skew > MAX_AGE_MILLIS) {
            return "Request expired (age=${skew}ms, max=${MAX_AGE_MILLIS}ms)"
        }

        // The basic decoder rejects URL-safe alphabet and line breaks, and those become these
        // errors.
        val publicKey = runCatching { decoder.decode(publicKeyBase64) }
            .getOrElse { return "Malformed machine key" }
        val signature = runCatching { decoder.decode(signatureBase64) }
            .getOrElse { return "Malformed signature" }

        val payload = canonicalPayload(
            challengeType = challengeType,
            signedHeaderNames = signedHeaderNames,
            timestamp = timestamp,
            nonce = nonce,
            clientDescriptor = clientDescriptor,
        )
        if (!Ed25519.verify(publicKey, payload, signature)) {
            return "Invalid signature"
        }

        // Consume the nonce only after the signature checks out.
        if (!nonceStore.consumeNonce(nonce, now)) {
            // Checking the signature first means an unsigned request cannot use up a nonce that a
            // real client sends later.
            return "Replay detected (nonce already used)"
        }
        return null
    }
}
