package com.brinoza.burrow.machines.catalog

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.machines.access.BootstrapTokenStore
import com.brinoza.burrow.platform.core.MasterKeyRing
import java.util.UUID

/**
 * Reveals the raw bootstrap token for an unused, unexpired token by unwrapping the per-token DEK under the master key of its stored key version.
 */
class BootstrapTokenRevealer(
    private val tokenStore: BootstrapTokenStore,
    private val keyProvider: MasterKeyRing,
    private val auditLog: AuditLog,
    private val clock: () -> Long,
) {
    /**
     * Result of a bootstrap-token reveal attempt.
     */
    sealed interface BootstrapRevealResult {
        /** Token is either missing, already consumed, or past its expiry. */
        data object NotFound : BootstrapRevealResult

        /** Token has no ciphertext, no key exists for its stored key version, or decryption failed. */
        data object NotStored : BootstrapRevealResult

        /** Token successfully revealed. */
        data class Revealed(
            val rawToken: String,
            val name: String,
            val expiresAt: Long,
        ) : BootstrapRevealResult
    }

    /**
     * Checks run in a fixed order: existence, then use and expiry, then decryption. The audit
     * entry is written only after decryption succeeds, so failed attempts leave no audit record.
     */
    fun reveal(uuid: UUID, actor: AuditActor, clientIp: String?): BootstrapRevealResult {
        val token = tokenStore.findById(uuid) ?: return BootstrapRevealResult.NotFound
        // A used token is reported the same as a missing one. Expiry is inclusive: at clock() ==
        // expiresAt the token already counts as expired.
        if (token.usedAt != null || clock() >= token.expiresAt) return BootstrapRevealResult.NotFound

        // A missing ciphertext, a missing key version or a failed decrypt all map to NotStored, so
        // callers cannot tell them apart.
        val sealed = token.sealedToken ?: return BootstrapRevealResult.NotStored
        val wrapper = keyProvider.findKey(sealed.keyVersion) ?: return BootstrapRevealResult.NotStored
        val rawBytes =
            runCatching {
                wrapper.decryptWithWrappedKey(
                    sealed.ciphertext,
                    sealed.wrappedDek,
                    BootstrapTokenBytes.toBytes(token.id),
                )
            }.getOrNull() ?: return BootstrapRevealResult.NotStored

        // The "unnamed" fallback applies only to the audit event; the result still carries the
        // original, possibly blank, name.
        val tokenName = token.name.ifBlank { "unnamed" }
        auditLog.record(
            actor = actor,
            event = AuditEvent.RevealBootstrapToken(tokenName),
            ip = clientIp,
        )

        return BootstrapRevealResult.Revealed(
            rawToken = String(rawBytes, Charsets.UTF_8),
            name = token.name,
            expiresAt = token.expiresAt,
        )
    }
}
