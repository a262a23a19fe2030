/*
 * Keeps the backup settings, a sealed backup passphrase and the last-run status in the
 * backup_config table, and serves them through BackupPolicyProvider and RewrappableTable. Each
 * public provider method opens its own transaction and hands off to a private helper. Reads take
 * the first row, while every write builds an update limited to id 1 and runs it in the current
 * transaction, so a missing row is left missing and the write changes 0 rows. The passphrase is
 * sealed with the key ring's current key, and is opened with whichever key generation was stored
 * next to it. rewrap runs in the caller's transaction instead and replaces only the wrapped data
 * key and its version.
 */
package com.brinoza.burrow.backups.persistence

import com.brinoza.burrow.backups.model.BackupConfig
import com.brinoza.burrow.backups.model.BackupPolicyProvider
import com.brinoza.burrow.platform.core.RewrappableTable
import com.brinoza.burrow.platform.core.MasterKeyRing
import com.brinoza.challenge.KeyWrapper
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.statements.UpdateStatement
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.jetbrains.exposed.sql.transactions.transaction
import org.slf4j.LoggerFactory

/* =========================================================
   CLASS : BackupConfigStore
   =========================================================
   Keeps the backup settings in row 1 of the backup_config
   table. The passphrase is stored sealed, together with the
   master key generation that sealed it.
   
   Status fields (last_run_at, last_success_at, last_error) are
   updated as backup runs start, succeed or fail.
   ========================================================= */
class BackupConfigStore(
    private val keyRing: MasterKeyRing
) : BackupPolicyProvider, RewrappableTable {

    private val log = LoggerFactory.getLogger(BackupConfigStore::class.java)

    /**
     * Reports the Exposed table name, backup_config.
     */
    override fun tableName(): String = BackupConfigTable.tableName

    private companion object {
        const val SCHEMA_VERSION: Short = 1
    }

    /**
     * Takes whatever row comes first, with no filter on id, so it relies on the table holding a
     * single row; an empty table gives null.
     */
    private fun loadRow(): ResultRow? =
        BackupConfigTable.selectAll().firstOrNull()

    /**
     * Callers set the columns they need on this statement, then execute it; columns they leave
     * unset keep their stored values.
     */
    private fun updateRow(): UpdateStatement =
        UpdateStatement(BackupConfigTable, null, BackupConfigTable.id eq 1.toShort())

    /* =========================================================
       ROW READ / WRITE
       ========================================================= */
    private fun readConfig(): BackupConfig {
        // An empty table reads as the defaults rather than as null.
        val row = loadRow() ?: return BackupConfig.DEFAULT
        // hasPassphrase depends only on the ciphertext column being non-null; the passphrase
        // itself is never decrypted here.
        return BackupConfig(
            enabled = row[BackupConfigTable.enabled],
            intervalMinutes = row[BackupConfigTable.intervalMinutes],
            keep = row[BackupConfigTable.keep],
            directory = row[BackupConfigTable.directory],
            hasPassphrase = row[BackupConfigTable.passphraseCt] != null,
            passphraseSetAt = row[BackupConfigTable.passphraseSetAt],
            lastRunAt = row[BackupConfigTable.lastRunAt],
            lastSuccessAt = row[BackupConfigTable.lastSuccessAt],
            lastError = row[BackupConfigTable.lastError]
        )
    }

    private fun writeConfig(
        enabled: Boolean,
        intervalMinutes: Int,
        keep: Int,
        directory: String?
    ): Int {
        val update = updateRow()
        update[BackupConfigTable.enabled] = enabled
        update[BackupConfigTable.intervalMinutes] = intervalMinutes
        update[BackupConfigTable.keep] = keep
        // Blank text is stored as null: "  /srv/bk " becomes "/srv/bk", while "   " and null both
        // become null.
        update[BackupConfigTable.directory] = directory?.trim()?.takeIf { it.isNotEmpty() }
        // Saving new settings clears any earlier run error.
        update[BackupConfigTable.lastError] = null
        // The statement's result is the number of rows changed, with 0 standing in when it gives
        // null.
        return update.execute(TransactionManager.current()) ?: 0
    }

    /**
     * Ciphertext, wrapped data key and key version are written in one update so openPassphrase
     * always finds a matching set.
     */
    private fun writePassphrase(wrapped: KeyWrapper.WrappedKey, setAt: Long): Int {
        val update = updateRow()
        update[BackupConfigTable.passphraseCt] = wrapped.ciphertext
        update[BackupConfigTable.passphraseDek] = wrapped.wrappedKey
        update[BackupConfigTable.passphraseKeyVersion] = wrapped.keyVersion
        update[BackupConfigTable.passphraseSetAt] = setAt
        return update.execute(TransactionManager.current()) ?: 0
    }

    private fun sealPassphrase(
        passphrase: String,
        setAt: Long,
        keyWrapper: KeyWrapper
    ): Int {
        val plain = passphrase.toByteArray(Charsets.UTF_8)
        // Opening must pass the same context bytes, or decryption fails.
        val wrapped = keyWrapper.generateAndWrap(plain, PassphraseAad.aad)

        // The encryption is done before the transaction starts; only the row write runs inside it.
        return transaction { writePassphrase(wrapped, setAt) }
    }

    /**
     * Returns null when there is no row, any sealed column is null, the key generation is no
     * longer held, or decryption throws.
     */
    private fun openPassphrase(): String? {
        val row = loadRow() ?: return null
        val wrappedKey = row[BackupConfigTable.passphraseDek] ?: return null
        val ciphertext = row[BackupConfigTable.passphraseCt] ?: return null
        val keyVersion = row[BackupConfigTable.passphraseKeyVersion] ?: return null

        // The lookup uses the stored generation, not the current one, so a value sealed under an
        // older key still opens while that key is held.
        val keyWrapper = keyRing.findKey(keyVersion)
        if (keyWrapper == null) {
            log.warn(
                "backups: the passphrase was sealed under master key generation {}, " +
                        "which is no longer held", keyVersion
            )
            return null
        }

        // Any exception from decryption becomes null, and only the exception's class name is
        // logged.
        return runCatching {
            val plain = keyWrapper.decryptWithWrappedKey(ciphertext, wrappedKey, PassphraseAad.aad)
            String(plain, Charsets.UTF_8)
        }.onFailure {
            log.warn(
                "backups: the stored passphrase could not be opened ({})",
                it.javaClass.simpleName
            )
        }.getOrNull()
    }

    private fun writeRunStart(runAt: Long): Int {
        val update = updateRow()
        update[BackupConfigTable.lastRunAt] = runAt
        return update.execute(TransactionManager.current()) ?: 0
    }

    private fun writeRunSuccess(at: Long): Int {
        val update = updateRow()
        update[BackupConfigTable.lastSuccessAt] = at
        update[BackupConfigTable.lastError] = null
        return update.execute(TransactionManager.current()) ?: 0
    }

    private fun writeRunFailure(error: String, at: Long): Int {
        val update = updateRow()
        // Keeps at most the first 500 characters of the error and moves lastRunAt to the failure
        // time; lastSuccessAt is left unchanged.
        update[BackupConfigTable.lastError] = error.take(500)
        update[BackupConfigTable.lastRunAt] = at
        return update.execute(TransactionManager.current()) ?: 0
    }

    /* =========================================================
       REWRAP
       Re-wraps the stored passphrase key when it was sealed under
       another master key generation. Returns 1 when the row was
       updated, 0 otherwise. Runs in the caller's transaction.
       ========================================================= */
    override fun rewrap(block: (ByteArray, Int) -> ByteArray, keyVersion: Int): Int {
        // Returns 0 with no row, no sealed value, or a value already under keyVersion.
        val row = loadRow() ?: return 0
        val oldDek = row[BackupConfigTable.passphraseDek] ?: return 0
        val oldVersion = row[BackupConfigTable.passphraseKeyVersion] ?: return 0
        if (oldVersion == keyVersion) return 0

        // block gets the old wrapped key with its generation and returns the same key wrapped
        // under keyVersion; the ciphertext column is not rewritten.
        val rewrapped = block(oldDek, oldVersion)

        val update = updateRow()
        update[BackupConfigTable.passphraseDek] = rewrapped
        update[BackupConfigTable.passphraseKeyVersion] = keyVersion
        update.execute(TransactionManager.current())

        return 1
    }

    /* =========================================================
       BACKUPPOLICYPROVIDER CONTRACT
       ========================================================= */

    override fun loadConfig(): BackupConfig =
        transaction { readConfig() }

    override fun saveConfig(
        enabled: Boolean,
        intervalMinutes: Int,
        keep: Int,
        directory: String?
    ) {
        // Each call commits in its own transaction.
        transaction { writeConfig(enabled, intervalMinutes, keep, directory) }
    }

    override fun storePassphrase(passphrase: String, setAt: Long) {
        // withCurrentKey lends the current key to sealPassphrase; the stored key version is taken
        // from the wrapped result, not from the key ring.
        keyRing.withCurrentKey { key -> sealPassphrase(passphrase, setAt, key) }
    }

    override fun readPassphrase(): String? =
        transaction { openPassphrase() }

    override fun markRunStarted(runAt: Long) {
        transaction { writeRunStart(runAt) }
    }

    /**
     * Sets lastSuccessAt and clears lastError, leaving lastRunAt as markRunStarted wrote it.
     */
    override fun markRunSucceeded(at: Long) {
        transaction { writeRunSuccess(at) }
    }

    override fun markRunFailed(error: String, at: Long) {
        transaction { writeRunFailure(error, at) }
    }
}
