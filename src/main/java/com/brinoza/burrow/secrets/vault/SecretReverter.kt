/*
 * Restores an older version of a secret by decrypting it and saving the plaintext as a new latest
 * version, so existing versions are not overwritten. The project and environment are looked up by
 * trimmed, lowercased slug and the secret by trimmed name, and each lookup that misses returns its
 * own result. The old row is decrypted with the key generation it records and the AAD rebuilt by
 * buildVersionAad. Then, under the keyring's current key and inside one transaction, the next
 * version number is computed, the plaintext is sealed again, and the new row and an audit event
 * are written.
 */
package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.platform.core.MasterKeyRing
import com.brinoza.burrow.secrets.model.EnvironmentRepository
import com.brinoza.burrow.secrets.model.ProjectRepository
import com.brinoza.burrow.secrets.model.SecretRepository
import com.brinoza.burrow.secrets.model.SecretValue
import java.util.UUID
import org.jetbrains.exposed.sql.transactions.transaction

class SecretReverter(
    private val projects: ProjectRepository,
    private val environments: EnvironmentRepository,
    private val secretRows: SecretRepository,
    private val keyring: MasterKeyRing,
    private val audit: AuditLog,
    private val clock: () -> Long
) {

    /**
     * Reverted gives the version copied from and the version number that was created; each other
     * case names the lookup or step that stopped the revert.
     */
    sealed interface RevertResult {
        data class Reverted(
            val name: String,
            val fromVersion: Int,
            val newVersion: Int
        ) : RevertResult

        data object NotFound : RevertResult
        data object ProjectNotFound : RevertResult
        data object EnvironmentNotFound : RevertResult
        data object VersionNotFound : RevertResult
        data object DecryptFailed : RevertResult
    }

    fun revertSecret(
        projectSlug: String,
        envSlug: String,
        name: String,
        fromVersion: Int,
        actor: AuditActor,
        details: String?,
        field: String? = null
    ): RevertResult {
        val project = projects.findBySlug(projectSlug.trim().lowercase())
            ?: return RevertResult.ProjectNotFound
        val environment = environments.findBySlug(project.id, envSlug.trim().lowercase())
            ?: return RevertResult.EnvironmentNotFound
        val secret = secretRows.findByName(project.id, name.trim())
            ?: return RevertResult.NotFound
        // With no value at all for this environment and field, the result is NotFound rather than
        // VersionNotFound.
        secretRows.findLatest(secret.id, environment.id, field)
            ?: return RevertResult.NotFound
        val old = secretRows.findVersion(secret.id, environment.id, fromVersion, field)
            ?: return RevertResult.VersionNotFound
        // An unknown key version makes findKey return null, and a decrypt exception is swallowed
        // by runCatching; both end as DecryptFailed. The plaintext is in hand before any
        // transaction starts.
        val plaintext = runCatching {
            keyring.findKey(old.keyVersion)
                ?.decryptWithWrappedKey(old.ciphertext, old.wrappedDek, buildVersionAad(project, environment, secret, old))
        }.getOrNull() ?: return RevertResult.DecryptFailed

        return keyring.withCurrentKey { active ->
            transaction {
                // The latest version is read again inside the transaction instead of reusing the
                // earlier check. For example, a latest version of 4 gives newVersion 5, and no
                // latest row gives 1.
                val latest = secretRows.findLatest(secret.id, environment.id, field)
                val newVersion = (latest?.version ?: 0) + 1
                // The aadVersion stored below must match this choice, 3 with a field and 2
                // without, or the row won't decrypt.
                val aad = if (field != null) buildAad(project.id, environment.id, secret.id, field, newVersion) else buildAad(project.id, environment.id, secret.id, newVersion)
                val wrapped = active.generateAndWrap(plaintext, aad)
                // The timestamp comes from the injected clock, not from the system time.
                val now = clock()
                secretRows.insertValue(
                    SecretValue(
                        id = UUID.randomUUID(),
                        secretId = secret.id,
                        environmentId = environment.id,
                        fieldName = field,
                        version = newVersion,
                        wrappedDek = wrapped.wrappedKey,
                        ciphertext = wrapped.ciphertext,
                        keyVersion = wrapped.keyVersion,
                        aadVersion = if (field != null) 3 else 2,
                        createdBy = actor.name,
                        createdById = actor.id,
                        createdAt = now
                    )
                )
                // The event records the version asked for and the new number, so the audit shows
                // which old value was restored.
                audit.record(actor, AuditEvent.RevertSecret(project.slug, environment.slug, secret.name, old.version, newVersion), ip = details)
                RevertResult.Reverted(secret.name, old.version, newVersion)
            }
        }
    }

}
