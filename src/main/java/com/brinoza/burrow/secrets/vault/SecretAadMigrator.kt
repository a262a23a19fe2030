/*
 * Moves secret values whose aadVersion is 1 onto version 2. Each value is decrypted with the key
 * generation it was stored under and the slug-based AAD, then re-encrypted with the current key
 * under the id-based AAD. migrate first collects every legacy row id in one transaction. It then
 * handles each id in its own key scope and transaction, so a value that fails is left unchanged
 * without stopping the rest. Each per-value transaction re-reads its row and skips it if the row
 * is gone or already at version 2.
 */
package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.platform.core.MasterKeyRing
import com.brinoza.burrow.secrets.persistence.EnvironmentsTable
import com.brinoza.burrow.secrets.persistence.ProjectsTable
import com.brinoza.burrow.secrets.persistence.SecretValuesTable
import com.brinoza.burrow.secrets.persistence.SecretsTable
import com.brinoza.challenge.KeyWrapper
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import org.slf4j.LoggerFactory
import java.util.UUID

/**
 * Re-seals secret values still on the legacy slug-based AAD
 * ([SecretValuesTable.aadVersion] 1) onto the id-based AAD (version 2).
 */
class SecretAadMigrator(
    private val vault: MasterKeyRing,
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    fun migrate() {
        val legacyValueIds = transaction { findLegacyValueIds() }
        if (legacyValueIds.isEmpty()) return

        var migrated = 0
        for (valueId in legacyValueIds) {
            // runCatching catches anything reseal throws, such as the missing key generation error
            // or a missing parent row, and only true returns are counted. With 10 legacy ids, 2
            // already moved by another run and 1 failing, the summary reads "7 of 10".
            runCatching { if (reseal(valueId)) migrated++ }
                .onFailure { e ->
                    logger.warn(
                        "Secret AAD migration: skipped value {} — {}; left on the legacy AAD (still readable).",
                        valueId,
                        e.message,
                    )
                }
        }
        logger.info(
            "Secret AAD migration: re-sealed {} of {} value(s) onto the id-based AAD.",
            migrated,
            legacyValueIds.size,
        )
    }

    /**
     * The current key is taken separately for each value, inside withCurrentKey, rather than once
     * for the whole run.
     */
    private fun reseal(valueId: UUID): Boolean =
        vault.withCurrentKey { key -> resealWithKey(valueId, key) }

    private fun resealWithKey(
        valueId: UUID,
        key: KeyWrapper,
    ): Boolean =
        transaction { resealInTransaction(valueId, key) }

    private fun resealInTransaction(
        valueId: UUID,
        key: KeyWrapper,
    ): Boolean {
        // The row may have been deleted after the id list was built; that counts as not migrated
        // rather than as a failure.
        val row = SecretValuesTable.selectAll()
            .where { SecretValuesTable.id eq valueId }
            .firstOrNull() ?: return false

        // The row may already have been moved onto the id-based AAD.
        if (row[SecretValuesTable.aadVersion] >= 2) return false

        val secretId = row[SecretValuesTable.secretId]
        val environmentId = row[SecretValuesTable.environmentId]
        val versionNumber = row[SecretValuesTable.version]
        val keyVersion = row[SecretValuesTable.keyVersion]

        // Each first() here throws if a parent secret, project or environment row is missing, and
        // migrate logs that value as skipped.
        val secret = SecretsTable.selectAll()
            .where { SecretsTable.id eq secretId }
            .first()
        val secretName = secret[SecretsTable.name]
        val projectSlug = ProjectsTable.selectAll()
            .where { ProjectsTable.id eq secret[SecretsTable.projectId] }
            .first()[ProjectsTable.slug]
        val environmentSlug = EnvironmentsTable.selectAll()
            .where { EnvironmentsTable.id eq environmentId }
            .first()[EnvironmentsTable.slug]

        // Decrypt with the key generation the value was stored under and the legacy slug-based AAD,
        // then re-encrypt with the current key under the id-based AAD.
        val storedKey =
            vault.findKey(keyVersion)
                ?: error("no key generation $keyVersion")
        // The old AAD must match the one used when sealing, built from slugs and the name. The
        // plaintext returned here becomes the message sealed under the id-based AAD below.
        val dek =
            storedKey.decryptWithWrappedKey(
                ciphertext = row[SecretValuesTable.ciphertext],
                wrappedKey = row[SecretValuesTable.wrappedDek],
                aad = buildAad(projectSlug, environmentSlug, secretName, versionNumber),
            )

        val wrapped =
            key.generateAndWrap(
                message = dek,
                aad = buildAad(secret[SecretsTable.projectId], environmentId, secretId, versionNumber),
            )

        // New ciphertext, wrapped key, key version and aadVersion 2 are written together in this
        // transaction. A later run's version check therefore skips the row.
        SecretValuesTable.update({ SecretValuesTable.id eq valueId }) {
            it[ciphertext] = wrapped.ciphertext
            it[wrappedDek] = wrapped.wrappedKey
            it[SecretValuesTable.keyVersion] = wrapped.keyVersion
            it[aadVersion] = 2
        }
        return true
    }

    /**
     * Only rows with aadVersion exactly 1 are selected.
     */
    private fun findLegacyValueIds(): List<UUID> =
        SecretValuesTable.selectAll()
            .where { SecretValuesTable.aadVersion eq 1 }
            .map { it[SecretValuesTable.id] }
}
