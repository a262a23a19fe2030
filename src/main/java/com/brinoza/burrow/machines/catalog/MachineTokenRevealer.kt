package com.brinoza.burrow.machines.catalog

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.machines.access.MachineTokenStore
import com.brinoza.burrow.machines.access.MachineToken
import com.brinoza.burrow.platform.core.MasterKeyRing
import java.util.UUID

/**
 * Reveals the raw machine token for a token that is valid at the current time by unwrapping its per-token DEK under the master key of its stored key version.
 */
class MachineTokenRevealer(
    private val tokenStore: MachineTokenStore,
    private val keyProvider: MasterKeyRing,
    private val auditLog: AuditLog,
    private val clock: () -> Long,
) {
    /**
     * Result of an active-token reveal attempt.
     */
    sealed interface ActiveRevealResult {
        /** Token is either missing or not valid at the current time. */
        data object NotFound : ActiveRevealResult

        /** Token has no ciphertext, no key exists for its stored key version, or decryption failed. */
        data object NotStored : ActiveRevealResult

        /** Token successfully revealed. */
        data class Revealed(
            val token: MachineToken,
            val rawToken: String,
        ) : ActiveRevealResult
    }

    /**
     * Validity comes from a single clock reading passed to isValidAt. A token that is missing or
     * invalid at that instant gives NotFound.
     */
    fun reveal(uuid: UUID, actor: AuditActor, clientIp: String?): ActiveRevealResult {
        val token = tokenStore.findById(uuid) ?: return ActiveRevealResult.NotFound
        if (!token.isValidAt(clock())) return ActiveRevealResult.NotFound

        val sealed = token.sealedToken ?: return ActiveRevealResult.NotStored
        val wrapper = keyProvider.findKey(sealed.keyVersion) ?: return ActiveRevealResult.NotStored
        // Any Throwable from decryption is caught by runCatching and becomes NotStored instead of
        // propagating.
        val rawBytes =
            runCatching {
                // This path uses MachineTokenBytes.saltFor, not the BootstrapTokenBytes encoding
                // used for bootstrap tokens.
                wrapper.decryptWithWrappedKey(
                    sealed.ciphertext,
                    sealed.wrappedDek,
                    MachineTokenBytes.saltFor(token.id),
                )
            }.getOrNull() ?: return ActiveRevealResult.NotStored

        // This is reached only after a successful decrypt. Unlike the bootstrap path, a blank name
        // goes into the event unchanged.
        auditLog.record(
            actor = actor,
            event = AuditEvent.RevealMachineToken(token.name),
            ip = clientIp,
        )

        return ActiveRevealResult.Revealed(
            token = token,
            rawToken = String(rawBytes, Charsets.UTF_8),
        )
    }
}
