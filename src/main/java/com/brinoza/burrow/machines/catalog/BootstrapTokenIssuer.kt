/*
 * Seals the raw token under the current master key, using its row id as associated data, and keeps
 * its SHA-256 hash in the row for lookup. The row insert and the audit record run inside one
 * Exposed transaction block, nested in the key ring's current-key block.
 */
package com.brinoza.burrow.machines.catalog

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.machines.access.BootstrapToken
import com.brinoza.burrow.machines.access.BootstrapTokenStore
import com.brinoza.burrow.machines.access.SealedToken
import com.brinoza.burrow.platform.core.MasterKeyRing
import com.brinoza.challenge.RandomTokens
import com.brinoza.challenge.Sha256Hasher
import org.jetbrains.exposed.sql.transactions.transaction
import java.util.UUID

/** Mints a bootstrap token, stores its hash, audits the event. Returns the raw token once. */
class BootstrapTokenIssuer(
    private val tokens: BootstrapTokenStore,
    private val keyRing: MasterKeyRing,
    private val audit: AuditLog,
    private val clock: () -> Long,
) {
    /**
     * Mint one token. The lifetime is clamped to between one minute and thirty days.
     */
    fun issue(label: String, lifetimeMinutes: Int, actor: AuditActor, clientIp: String?): Created {
        // The label is trimmed before the 255-character cut, so surrounding spaces never use up
        // the limit. A blank label is stored empty and audited as "unnamed".
        val clean = label.trim().take(255)
        // The upper bound is 30 * 24 * 60 = 43200 minutes, so 0 becomes 1 and 50000 becomes 43200.
        // minutes * 60_000L below is computed as a Long.
        val minutes = lifetimeMinutes.coerceIn(1, 30 * 24 * 60)
        val now = clock()
        val rawToken = RandomTokens.generateToken(32)
        // Pre-allocate the row id so the AAD binds the ciphertext to it.
        val tokenId = UUID.randomUUID()

        // The block's result is the row, so row.id below is the pre-allocated tokenId.
        val row = keyRing.withCurrentKey { wrapper ->
            val sealed = wrapper.generateAndWrap(
                message = rawToken.toByteArray(),
                aad = BootstrapTokenBytes.toBytes(tokenId),
            )
            BootstrapToken(
                id = tokenId,
                tokenHash = Sha256Hasher.sha256(rawToken),
                name = clean,
                expiresAt = now + minutes * 60_000L,
                usedAt = null,
                usedByMachineId = null,
                createdAt = now,
                sealedToken = SealedToken(
                    ciphertext = sealed.ciphertext,
                    wrappedDek = sealed.wrappedKey,
                    keyVersion = sealed.keyVersion,
                ),
            ).also { token ->
                transaction {
                    tokens.insertToken(token)
                    audit.record(actor, AuditEvent.CreateBootstrapToken(clean.ifBlank { "unnamed" }), ip = clientIp)
                }
            }
        }
        // The raw token leaves only in this result. The stored row holds only its hash and its
        // sealed form.
        return Created(id = row.id, rawToken = rawToken, expiresAt = row.expiresAt)
    }

    data class Created(val id: UUID, val rawToken: String, val expiresAt: Long)

}
