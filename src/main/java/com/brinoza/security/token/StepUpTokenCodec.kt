package com.brinoza.security.token

import com.brinoza.challenge.ConstantTime
import com.brinoza.challenge.HmacSha256
import java.util.Base64
import java.util.UUID

/**
 * Compact signed opaque token granting a short-lived "step-up" proof for a
 * subject and credential.
 *
 * Mirrors [AccessTokenCodec]'s encoding: an HMAC-SHA256 token over a small
 * fixed payload — `base64url(subjectId|credentialId|expiresAtEpochMillis)` —
 * signed with a key derived from the given secret by HMAC over a fixed label.
 * The token is not single-use; the TTL ([DEFAULT_TTL_MILLIS], 5 minutes by
 * default) bounds its lifetime.
 */
class StepUpTokenCodec(
    secret: ByteArray,
    private val ttlMillis: Long = DEFAULT_TTL_MILLIS,
) {
    /**
     * The key is derived through a fixed label, so the same secret used raw elsewhere does not
     * produce a key that accepts these tokens.
     */
    private val key = HmacSha256.hmacSha256(secret, STEP_UP_LABEL.toByteArray(Charsets.UTF_8))
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    fun issue(subjectId: UUID, credentialId: UUID, nowMillis: Long): String {
        // For example, nowMillis 1_000_000 with the default TTL gives expiresAt 1_300_000.
        val expiresAt = nowMillis + ttlMillis
        // A UUID's string form never contains '|', so issued payloads always split into exactly
        // three fields.
        val payload = "$subjectId|$credentialId|$expiresAt"

        val encodedPayload = encoder.encodeToString(payload.toByteArray(Charsets.UTF_8))
        val signature = HmacSha256.hmacSha256(key, encodedPayload.toByteArray(Charsets.UTF_8))
        return "$encodedPayload.${encoder.encodeToString(signature)}"
    }

    /** Returns the proof, or null when the token is malformed, tampered with, or expired. */
    fun verify(token: String, nowMillis: Long): StepUpProof? {
        val separatorIndex = token.indexOf('.')
        if (separatorIndex <= 0 || separatorIndex == token.lastIndex) return null

        val encodedPayload = token.substring(0, separatorIndex)
        val encodedSignature = token.substring(separatorIndex + 1)
        val expectedSignature = encoder.encodeToString(
            HmacSha256.hmacSha256(key, encodedPayload.toByteArray(Charsets.UTF_8)),
        )
        if (!ConstantTime.stringsEqual(encodedSignature, expectedSignature)) return null

        // Decoding happens only after the signature matches.
        val payload = runCatching { String(decoder.decode(encodedPayload), Charsets.UTF_8) }.getOrNull() ?: return null
        val fields = payload.split('|')
        if (fields.size != 3) return null

        // UUID.fromString throws on malformed input; that is caught and treated as an invalid
        // token.
        val subjectId = runCatching { UUID.fromString(fields[0]) }.getOrNull() ?: return null
        val credentialId = runCatching { UUID.fromString(fields[1]) }.getOrNull() ?: return null
        val expiresAt = fields[2].toLongOrNull() ?: return null
        // Expiry is exclusive: at nowMillis equal to expiresAt the proof is already refused.
        if (nowMillis >= expiresAt) return null

        return StepUpProof(subjectId = subjectId, credentialId = credentialId)
    }

    companion object {
        /**
         * Five minutes in milliseconds: 5 × 60 × 1000 = 300_000.
         */
        const val DEFAULT_TTL_MILLIS = 5 * 60 * 1000L
        private const val STEP_UP_LABEL = "ratelkey/step-up"
    }
}
