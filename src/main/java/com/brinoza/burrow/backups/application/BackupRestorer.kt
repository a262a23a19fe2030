package com.brinoza.burrow.backups.application

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.audit.events.AuditOutcome
import com.brinoza.burrow.platform.core.MasterKeyRing
import com.brinoza.burrow.platform.database.ClusterDump
import com.brinoza.challenge.KeyWrapper
import org.jetbrains.exposed.sql.transactions.transaction
import org.postgresql.PGConnection
import org.postgresql.copy.CopyManager
import org.slf4j.LoggerFactory
import java.io.File
import java.sql.Connection
import java.util.Base64
import java.util.UUID

/**
 * Restores an encrypted backup archive into the running vault, in place.
 *
 * The order below is load-bearing:
 *  1. Extract the archive and check its keyring and manifest *before* touching the database.
 *  2. Truncate and reload the data tables, re-wrap every value key under the live master key and
 *     copy back the settings, all in one transaction; a failure anywhere rolls it back.
 *  3. Record the outcome in the audit log.
 */
class BackupRestorer(
    private val connectionSupplier: () -> Connection,
    private val keyRing: MasterKeyRing,
    private val auditLog: AuditLog,
    private val dataDir: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val log = LoggerFactory.getLogger(BackupRestorer::class.java)

    sealed interface RestoreOutcome {
        data class Ok(val projects: Int, val secrets: Int, val values: Int, val includedAuditLog: Boolean) : RestoreOutcome

        data class Failed(val reason: String) : RestoreOutcome
    }

    /** Reported to the caller as a restore moves through its stages. */
    sealed interface Progress {
        data object Extracting : Progress

        data object Loading : Progress

        data class Rekeying(val done: Int, val total: Int) : Progress

        data object Finishing : Progress
    }

    private data class Counts(val projects: Int, val secrets: Int, val values: Int)

    private data class Row(val id: UUID, val wrapped: ByteArray, val ver: Int)

    /**
     * @param encrypted     the uploaded backup archive
     * @param includeAuditLog false keeps this instance's own audit history; true replaces it with
     *   the backup's, and the restore's audit event records which
     */
    fun restore(
        encrypted: File,
        password: String,
        includeAuditLog: Boolean,
        actor: AuditActor,
        clientIp: String?,
        onProgress: (Progress) -> Unit = {},
    ): RestoreOutcome {
        val staging = File(dataDir, "restore-staging")
        // Clears anything left by an earlier restore, so files from another archive never mix with
        // this one.
        staging.deleteRecursively()

        // Declared *before* the try, so extracted master keys are zero-filled however this ends.
        var wrappingKeys: Map<Int, ByteArray>? = null

        return try {
            onProgress(Progress.Extracting)
            val extracted = BackupArchive.extractArchive(encrypted, password, staging)

            if (!extracted.keyringComplete) {
                // Refused before touching the database: a backup whose values cannot all be re-keyed
                // must not replace a live vault.
                val message = if (!extracted.keyringPresent) {
                    "This backup has no master keyring, so its secrets cannot be restored."
                } else {
                    "This backup's keyring is missing master key generation " +
                        "${extracted.strandedGenerations.joinToString(", ")}, which its secret values " +
                        "were sealed under. Restore from a complete backup."
                }
                return recordRefusal(actor, clientIp, message)
            }

            // Parsed before the database is opened, so a corrupt keyring fails here and the vault
            // hasn't moved. Zero-filled below, whatever happens afterwards.
            val keys = extracted.keyring?.let { parseKeyring(it) }
                ?: return recordRefusal(actor, clientIp, "This backup has no master keyring, so its secrets cannot be restored.")
            // Kept in the outer variable only so the finally block can zero-fill these keys.
            wrappingKeys = keys

            val manifest = ClusterDump.readManifest(extracted.dumpDir)
                ?: return recordRefusal(actor, clientIp, "This backup has no manifest and cannot be restored.")

            // Everything from here is one transaction: the loads, the re-key, and nothing else.
            val counts = connectionSupplier().use { connection ->
                connection.autoCommit = false
                // Any failure, the column check included, rolls everything back and is rethrown to
                // the outer catch, which records it as a refusal.
                try {
                    // The manifest holds the *captured* schema: a backup carrying columns this build no
                    // longer has came from a newer version.
                    checkColumns(connection, manifest)?.let { throw IllegalStateException(it) }

                    val result = loadTables(connection, extracted.dumpDir, manifest, keys, includeAuditLog, onProgress)
                    connection.commit()
                    result
                } catch (error: Exception) {
                    runCatching { connection.rollback() }
                    throw error
                } finally {
                    // Wrapped in runCatching so a failure here cannot replace the error already
                    // being thrown.
                    runCatching { connection.autoCommit = true }
                }
            }

            // Runs after the commit in its own transaction, so the restored data stays even if
            // this record fails.
            transaction {
                auditLog.record(
                    actor,
                    AuditEvent.RestoreBurrow(
                        extracted.header.takenAt,
                        extracted.header.burrowVersion,
                        counts.projects,
                        counts.secrets,
                        counts.values,
                        includeAuditLog,
                    ),
                    ip = clientIp,
                )
            }
            log.warn(
                "restored the vault from {} ({} projects, {} secrets, {} values, auditLog={})",
                encrypted.name,
                counts.projects,
                counts.secrets,
                counts.values,
                includeAuditLog,
            )
            RestoreOutcome.Ok(counts.projects, counts.secrets, counts.values, includeAuditLog)
        } catch (error: Exception) {
            // Exceptions without a message are reported by their class name.
            val message = error.message ?: error.javaClass.simpleName
            recordRefusal(actor, clientIp, message)
        } finally {
            // Also the success path: the keyring is on disk and in memory, and about to be dropped.
            staging.deleteRecursively()
            wrappingKeys?.values?.forEach { it.fill(0) }
        }
    }

    private fun loadTables(
        connection: Connection,
        dumpDir: File,
        manifest: ClusterDump.Manifest,
        wrappingKeys: Map<Int, ByteArray>,
        includeAuditLog: Boolean,
        onProgress: (Progress) -> Unit,
    ): Counts {
        val copy = connection.unwrap(PGConnection::class.java).copyAPI

        // Triggers and foreign-key checks stay off while the tables load.
        connection.createStatement().use { it.executeUpdate("SET session_replication_role = replica") }

        onProgress(Progress.Loading)

        // TRUNCATE refuses a table that another table outside the same statement references by
        // foreign key, so these are emptied together.
        connection.createStatement().use { it.executeUpdate("TRUNCATE ${qualifiedNames(DATA_TABLES)}") }
        // Emptied and never reloaded: no machine, token, grant or nonce survives a restore.
        connection.createStatement().use { it.executeUpdate("TRUNCATE ${qualifiedNames(MACHINE_TABLES)}") }

        for (table in DATA_TABLES) {
            // A table missing from the manifest or the dump stays empty after the truncate.
            val dump = manifest.tables.firstOrNull { it.name == table } ?: continue
            val dataFile = File(dumpDir, "$table.copy")
            if (!dataFile.isFile) continue
            dataFile.inputStream().buffered().use {
                // The column list comes from the manifest, so it matches the order in the dump
                // file; columns the backup lacks get this build's defaults.
                copy.copyIn("COPY public.${quoteIdentifier(table)} (${quotedColumns(dump.columns)}) FROM STDIN", it)
            }
        }

        // Must follow the secret_values load and precede the commit, so no value is ever committed
        // under the backup's key.
        val versionsLoaded = rekeySecrets(connection, wrappingKeys, onProgress)

        restoreSettings(connection, copy, dumpDir, manifest)

        if (includeAuditLog) {
            // Without the flag or the dump file, the live audit history is left untouched.
            manifest.tables.firstOrNull { it.name == AUDIT_TABLE }?.let { dump ->
                val dataFile = File(dumpDir, "$AUDIT_TABLE.copy")
                if (dataFile.isFile) {
                    connection.createStatement().use {
                        it.executeUpdate("TRUNCATE public.${quoteIdentifier(AUDIT_TABLE)}")
                    }
                    dataFile.inputStream().buffered().use {
                        copy.copyIn(
                            "COPY public.${quoteIdentifier(AUDIT_TABLE)} " +
                                "(${quotedColumns(dump.columns)}) FROM STDIN",
                            it,
                        )
                    }
                }
            }
        }

        connection.createStatement().use { it.executeUpdate("SET session_replication_role = DEFAULT") }

        onProgress(Progress.Finishing)

        return Counts(
            projects = count(connection, "projects"),
            secrets = count(connection, "secrets"),
            values = versionsLoaded,
        )
    }

    /**
     * Unwraps every loaded value's key with the backup's old master key and wraps it with the live
     * one, in place.
     */
    private fun rekeySecrets(
        connection: Connection,
        wrappingKeys: Map<Int, ByteArray>,
        onProgress: (Progress) -> Unit,
    ): Int {
        // Copies, because restore zero-fills the original arrays when it finishes.
        val oldKeyWrappers = wrappingKeys.mapValues { (version, key) -> KeyWrapper(key.copyOf(), version) }

        return keyRing.withCipher { current, activeVersion ->
            val rows = ArrayList<Row>()
            connection.prepareStatement("SELECT id, wrapped_dek, key_version FROM public.secret_values").use { select ->
                select.executeQuery().use { result ->
                    while (result.next()) {
                        // All rows are read before any update, so the select is closed before the
                        // same table is written.
                        rows.add(Row(result.getObject(1)!! as UUID, result.getBytes(2), result.getInt(3)))
                    }
                }
            }

            val total = rows.size
            // Sent even when there are no rows, as Rekeying(0, 0).
            onProgress(Progress.Rekeying(0, total))

            var rekeyed = 0
            if (rows.isNotEmpty()) {
                connection.prepareStatement("UPDATE public.secret_values SET wrapped_dek = ?, key_version = ? WHERE id = ?").use { update ->
                    for (row in rows) {
                        // A row sealed under a generation absent from the keyring aborts the whole
                        // restore through the rollback.
                        val old = oldKeyWrappers[row.ver]
                            ?: error("backup keyring is missing master key generation ${row.ver}")
                        update.setBytes(1, current(old, row.wrapped))
                        update.setInt(2, activeVersion)
                        update.setObject(3, row.id)
                        update.addBatch()

                        rekeyed++
                        if (rekeyed % PROGRESS_EVERY == 0) {
                            update.executeBatch()
                            onProgress(Progress.Rekeying(rekeyed, total))
                        }
                    }
                    // Flushes the rows left after the last full batch. This batch is empty when
                    // the total is a multiple of PROGRESS_EVERY.
                    update.executeBatch()
                    onProgress(Progress.Rekeying(total, total))
                }
            }

            rekeyed
        }
    }

    /**
     * Copies the backup's settings onto the live settings row - only the fields this build's archive
     * actually carried.
     */
    private fun restoreSettings(
        connection: Connection,
        copy: CopyManager,
        dumpDir: File,
        manifest: ClusterDump.Manifest,
    ) {
        val dump = manifest.tables.firstOrNull { it.name == SETTINGS_TABLE } ?: return
        val dataFile = File(dumpDir, "$SETTINGS_TABLE.copy")
        if (!dataFile.isFile) return

        // Loads into a temp table dropped on commit rather than the live row.
        connection.createStatement().use {
            // Dropped at commit, and on rollback its creation is undone, so it never outlives this
            // transaction.
            it.executeUpdate("CREATE TEMP TABLE _restore_settings (LIKE public.$SETTINGS_TABLE INCLUDING DEFAULTS) ON COMMIT DROP")
        }
        dataFile.inputStream().buffered().use {
            copy.copyIn("COPY _restore_settings (${quotedColumns(dump.columns)}) FROM STDIN", it)
        }

        // Only columns that are both listed here and present in the backup are copied; the live
        // row keeps every other column.
        val fields = SETTINGS_COLUMNS.filter { it in dump.columns }
        if (fields.isEmpty()) return

        val assignments = fields.joinToString(", ") { column ->
            "${quoteIdentifier(column)} = s.${quoteIdentifier(column)}"
        }
        // Only the backup's first settings row is used. Nothing changes if the live table has no
        // row with id 1 or the dump had no rows.
        connection.createStatement().use {
            it.executeUpdate(
                "UPDATE public.$SETTINGS_TABLE d SET $assignments " +
                    "FROM (SELECT * FROM _restore_settings LIMIT 1) s WHERE d.id = 1",
            )
        }
    }

    /** Names any column the backup has that this build does not, or returns null if there is none. */
    private fun checkColumns(connection: Connection, manifest: ClusterDump.Manifest): String? {
        val checked = DATA_TABLES.toSet() + AUDIT_TABLE + SETTINGS_TABLE
        // Reported as "table.column" entries.
        val unknown = manifest.tables.filter { it.name in checked }.flatMap { dump ->
            val current = columnNames(connection, dump.name)
            dump.columns.filter { it !in current }.map { "${dump.name}.$it" }
        }

        return when {
            unknown.isEmpty() -> null
            else -> "This backup has columns this build no longer has: ${unknown.joinToString()}. " +
                "It was taken by a newer build than this one and cannot be restored into it."
        }
    }

    private fun columnNames(connection: Connection, table: String): Set<String> {
        // Generated columns are left out, so a backup that lists one reports it as unknown. A
        // table this build lacks gives an empty set, which makes all of its columns unknown.
        connection.prepareStatement(
            "SELECT column_name FROM information_schema.columns " +
                "WHERE table_schema = 'public' AND table_name = ? AND is_generated = 'NEVER'",
        ).use { statement ->
            statement.setString(1, table)
            statement.executeQuery().use { result ->
                val found = mutableSetOf<String>()
                while (result.next()) found.add(result.getString(1))
                return found
            }
        }
    }

    private fun count(connection: Connection, table: String): Int {
        connection.createStatement().use { statement ->
            statement.executeQuery("SELECT count(*) FROM public.${quoteIdentifier(table)}").use {
                return if (it.next()) it.getInt(1) else 0
            }
        }
    }

    private fun recordRefusal(actor: AuditActor, clientIp: String?, message: String): RestoreOutcome.Failed {
        // Recorded in a transaction of its own, so it does not depend on the rolled-back restore.
        transaction { auditLog.record(actor, AuditEvent.BackupFailed("restore: $message"), AuditOutcome.FAILURE, clientIp) }
        log.warn("restore refused: {}", message)
        return RestoreOutcome.Failed(message)
    }

    /** The backup's master keys by version, one `version|base64 key` line each. */
    private fun parseKeyring(text: String): Map<Int, ByteArray> {
        val keys = LinkedHashMap<Int, ByteArray>()
        // Blank lines and surrounding whitespace are ignored.
        for (line in text.trim().lines().filter(String::isNotBlank)) {
            // limit = 2 keeps any further "|" in the key part, where the Base64 decode rejects it.
            val fields = line.split("|", limit = 2)
            if (fields.size != 2) {
                // Never the line itself: it is master key material, and the message ends up in a log.
                throw IllegalArgumentException("the backup's master keyring is corrupt")
            }
            val version = fields[0].trim().toIntOrNull() ?: error("the backup's master keyring is corrupt (version)")
            val key = Base64.getDecoder().decode(fields[1].trim())
            // Every master key must decode to exactly 32 bytes.
            if (key.size != 32) {
                throw IllegalArgumentException("the backup's master keyring is corrupt (key size)")
            }
            // If a version appears twice, the later line wins.
            keys[version] = key
        }

        if (keys.isEmpty()) throw IllegalArgumentException("the backup's master keyring is empty")

        return keys
    }

    private fun qualifiedNames(tables: List<String>): String =
        tables.joinToString(", ") { "public.${quoteIdentifier(it)}" }

    private fun quotedColumns(columns: List<String>): String =
        columns.joinToString(",") { quoteIdentifier(it) }

    /** Double-quotes a table or column name, refusing any that is blank or holds a quote or a space. */
    private fun quoteIdentifier(name: String): String {
        // Only quotes and spaces are refused; any other character is kept inside the double
        // quotes.
        require(name.isNotBlank() && !name.contains('"') && !name.contains(' ')) { "unusable identifier: '$name'" }
        return "\"$name\""
    }

    companion object {
        /** Loaded from the backup in this order. */
        private val DATA_TABLES = listOf(
            "projects",
            "environments",
            "secrets",
            "structured_secret_fields",
            "secret_values",
            "secret_positions",
        )

        /** Emptied by a restore and not loaded from the backup. */
        private val MACHINE_TABLES = listOf(
            "machines",
            "bootstrap_tokens",
            "machine_project_grants",
            "machine_tokens",
            "machine_token_grants",
            "machine_nonces",
        )

        private const val SETTINGS_TABLE = "burrow_settings"

        /** Loaded only when the restore asks for the backup's audit log. */
        private const val AUDIT_TABLE = "audit_events"

        /** Rows per re-key batch, and between Rekeying progress reports. */
        private const val PROGRESS_EVERY = 200

        /** Settings columns copied from the backup onto the live settings row. */
        private val SETTINGS_COLUMNS = listOf(
            "display_name",
            "auto_update",
            "require_machine_approval",
            "machine_token_ttl_minutes",
            "time_format",
        )
    }
}
