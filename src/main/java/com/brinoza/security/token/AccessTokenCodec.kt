/*
 * Turns AccessTokenClaims into a signed token string and back. sign joins the fields with '|',
 * base64url-encodes the result and appends an HMAC-SHA256 of that encoded text. verify recomputes
 * the signature first and only then decodes and parses the payload, returning null on a mismatch,
 * a parse failure or expiry. Both methods share one key, so a token verifies only under the key
 * that signed it.
 */
package com.brinoza.security.token

import com.brinoza.challenge.ConstantTime
import com.brinoza.challenge.HmacSha256
import java.util.Base64

/**
 * Compact signed opaque access token.
 *
 * Format: `base64url(userId|securityVersion|expiresAt[|sid]).base64url(hmac-sha256(encodedPayload))`.
 * The optional `sid` field carries a session id. Tokens issued without `sid` still validate.
 */
class AccessTokenCodec(private val key: ByteArray) {
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    fun sign(claims: AccessTokenClaims): String {
        // The session id must be non-blank and free of '|', because verify splits on '|' and
        // rejects a blank fourth field.
        require(claims.sessionId == null || (claims.sessionId.isNotBlank() && '|' !in claims.sessionId))
        val sessionPart = claims.sessionId?.let { "|$it" }.orEmpty()
        val payload = "${claims.userId}|${claims.securityVersion}|${claims.expiresAt}$sessionPart"
        val encodedPayload = encoder.encodeToString(payload.toByteArray(Charsets.UTF_8))
        val signature = HmacSha256.hmacSha256(key, encodedPayload.toByteArray(Charsets.UTF_8))
        return "$encodedPayload.${encoder.encodeToString(signature)}"
    }

    fun verify(token: String, nowMillis: Long): AccessTokenClaims? {
        val separatorIndex = token.indexOf('.')
        if (separatorIndex <= 0 || separatorIndex == token.lastIndex) return null
        val encodedPayload = token.substring(0, separatorIndex)
        val encodedSignature = token.substring(separatorIndex + 1)
        val expectedSignature = encoder.encodeToString(HmacSha256.hmacSha256(key, encodedPayload.toByteArray(Charsets.UTF_8)))
        if (!ConstantTime.stringsEqual(encodedSignature, expectedSignature)) return null

        val payload = runCatching { String(decoder.decode(encodedPayload), Charsets.UTF_8) }.getOrNull() ?: return null
        val fields = payload.split('|')
        if (fields.size !in 3..4) return null
        // 4-field tokens carry a session id; 3-field tokens omit it.
        val sessionId = if (fields.size == 4) fields[3].ifBlank { return null } else null
        val securityVersion = fields[1].toIntOrNull() ?: return null
        val expiresAt = fields[2].toLongOrNull() ?: return null
        // Expiry is exclusive, so a token with expiresAt 1000 is already rejected at nowMillis
        // 1000.
        if (nowMillis >= expiresAt) return null
        return AccessTokenClaims(fields[0], securityVersion, expiresAt, sessionId)
    }
}
