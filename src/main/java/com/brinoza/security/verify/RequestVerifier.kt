/*
 * Checks a signed request in a fixed order: field format, timestamp freshness, base64 decoding of
 * key and signature, the Ed25519 signature over a newline-joined payload, then nonce recording in
 * the ReplayGuard. The first failing check picks the returned VerifyFailure, and null means the
 * request was accepted.
 */
package com.brinoza.security.verify

import com.brinoza.challenge.Ed25519
import java.util.Base64
import kotlin.math.abs

object RequestVerifier {
    const val CLOCK_SKEW_MS = 60_000L 
    const val REPLAY_WINDOW_MS = 120_000L 

    private const val NEWLINE = '\n'

    private const val MAX_NONCE_LENGTH = 64
    private const val MAX_FIELD_LENGTH = 512

    private val BASE64_DECODER: Base64.Decoder = Base64.getDecoder()

    enum class VerifyFailure {
        MALFORMED_FIELD,  
        EXPIRED,
        BAD_KEY,
        BAD_SIGNATURE,
        REPLAY,
    }

    // Signed payload: action, each resource entry, timestamp and nonce, newline-separated.
    fun buildPayload(action: String, resource: List<String>, timestamp: Long, nonce: String): ByteArray {
        // Each resource entry gets its own trailing newline, so an empty list yields action,
        // newline, timestamp, newline, nonce.
        return buildString {
            append(action)
            append(NEWLINE)
            for (r in resource) {
                append(r)
                append(NEWLINE)
            }
            append(timestamp)
            append(NEWLINE)
            append(nonce)
        }.toByteArray(Charsets.UTF_8)
    }

    // Returns null when the request is valid, otherwise the reason it was rejected.
    fun verify(
        publicKey: String,
        action: String,
        resource: List<String>,
        timestamp: Long,
        nonce: String,
        signature: String,
        replays: ReplayGuard,
        now: Long = System.currentTimeMillis(),
    ): VerifyFailure? {
        // Newlines are rejected because they separate payload fields, and one inside a field could
        // make two different requests produce the same signed bytes.
        if (action.contains(NEWLINE) || nonce.contains(NEWLINE)) return VerifyFailure.MALFORMED_FIELD
        if (resource.any { it.contains(NEWLINE) }) return VerifyFailure.MALFORMED_FIELD
        if (nonce.length > MAX_NONCE_LENGTH) return VerifyFailure.MALFORMED_FIELD
        if (action.length > MAX_FIELD_LENGTH) return VerifyFailure.MALFORMED_FIELD
        if (resource.any { it.length > MAX_FIELD_LENGTH }) return VerifyFailure.MALFORMED_FIELD

        // The bound applies in both directions: with now at 100000, timestamps 40000 through
        // 160000 pass and 39999 is EXPIRED.
        if (abs(now - timestamp) > CLOCK_SKEW_MS) return VerifyFailure.EXPIRED

        // A key or signature that is not valid base64 fails here, before any signature check.
        val keyBytes = runCatching { BASE64_DECODER.decode(publicKey) }.getOrElse {
            return VerifyFailure.BAD_KEY
        }
        val signatureBytes = runCatching { BASE64_DECODER.decode(signature) }.getOrElse {
            return VerifyFailure.BAD_SIGNATURE
        }

        val payload = buildPayload(action, resource, timestamp, nonce)

        if (!Ed25519.verify(keyBytes, payload, signatureBytes)) {
            return VerifyFailure.BAD_SIGNATURE
        }

        // The nonce is recorded only after the signature passes, so unsigned requests never
        // consume nonces.
        if (!replays.tryRecord(nonce, now)) {
            return VerifyFailure.REPLAY
        }

        return null
    }
}
