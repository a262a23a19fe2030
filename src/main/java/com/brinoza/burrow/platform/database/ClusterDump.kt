package com.brinoza.burrow.platform.database

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.sql.Connection
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.postgresql.PGConnection
import org.slf4j.LoggerFactory

/**
 * A logical dump of the database's contents: the database's own `COPY TO` output per table
 * (text format) plus a manifest recording the server major version, the tables with their
 * columns and row counts, and the values of the `public` sequences.
 */
object ClusterDump {

    @Serializable
    data class Manifest(
        val pgMajor: Int,
        val takenAt: Long,
        val tables: List<TableDump>,
        val sequences: List<SequenceValue>,
    )

    @Serializable
    data class TableDump(val name: String, val columns: List<String>, val rows: Long)

    @Serializable
    data class SequenceValue(val name: String, val lastValue: Long)

    private val logger = LoggerFactory.getLogger(ClusterDump::class.java)

    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    private const val flywayHistoryTable = "flyway_schema_history"

    /**
     * Dumps every table in `public` except Flyway's own history into [target], with [pgMajor]
     * stamped into its manifest.
     *
     * Everything is read inside one `REPEATABLE READ READ ONLY` transaction, so the dump is the
     * state of the database at a single instant rather than a blend of moments.
     */
    fun dump(connection: Connection, target: File, pgMajor: Int) {
        // The staging directory sits beside target so the final move stays on one filesystem, and
        // anything left behind by an earlier failed dump is cleared first.
        val staging = File(target.parentFile, "${target.name}.staging").apply {
            deleteRecursively()
            mkdirs()
        }
        val copyApi = connection.unwrap(PGConnection::class.java).copyAPI
        val tables = mutableListOf<TableDump>()

        val previousAutoCommit = connection.autoCommit
        val previousIsolation = connection.transactionIsolation
        val previousReadOnly = connection.isReadOnly
        // Isolation and read-only must be set before the first statement, because they cannot
        // change once the transaction has started.
        connection.autoCommit = false
        connection.transactionIsolation = Connection.TRANSACTION_REPEATABLE_READ
        connection.isReadOnly = true
        try {
            for (table in listTables(connection)) {
                val columns = listColumns(connection, table)
                // A table whose columns are all generated is left out, since COPY cannot take an
                // empty column list.
                if (columns.isEmpty()) continue
                // copyOut returns the number of rows written, which is recorded as the table's row
                // count.
                val rows = File(staging, "$table.copy").outputStream().buffered().use { output ->
                    copyApi.copyOut(
                        "COPY public.${quoteIdentifier(table)} " +
                            "(${columns.joinToString(",") { quoteIdentifier(it) }}) TO STDOUT",
                        output,
                    )
                }
                tables.add(TableDump(table, columns, rows))
            }
            val manifest = Manifest(
                pgMajor = pgMajor,
                takenAt = System.currentTimeMillis(),
                tables = tables,
                sequences = listSequences(connection),
            )
            File(staging, "manifest.json").writeText(json.encodeToString(manifest))
            // Ends the read-only transaction and releases the snapshot.
            connection.commit()
        } catch (e: Exception) {
            runCatching { connection.rollback() }
            throw e
        } finally {
            // runCatching keeps a failure while resetting these settings from hiding the dump's
            // own exception.
            runCatching {
                connection.isReadOnly = previousReadOnly
                connection.transactionIsolation = previousIsolation
                connection.autoCommit = previousAutoCommit
            }
        }

        // The atomic move needs target to be gone, so a previous dump there is deleted first.
        target.deleteRecursively()
        Files.move(staging.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
        logger.info("dumped {} tables ({} rows) to {}", tables.size, tables.sumOf { it.rows }, target.absolutePath)
    }

    fun readManifest(dir: File): Manifest? {
        val file = File(dir, "manifest.json")
        if (!file.isFile) return null
        // An unreadable or malformed manifest gives null, the same result as a missing one.
        return runCatching { json.decodeFromString<Manifest>(file.readText()) }.getOrNull()
    }

    /**
     * Loads [dir] into [connection] in a single transaction.
     *
     * A replace-all restore: every table in the manifest is truncated and loaded again, and the
     * sequences are set by name from the manifest, so rows written after the restore do not
     * collide with the rows just put back.
     *
     * Columns in the dump that the current schema no longer has are refused rather than guessed at.
     */
    fun restore(connection: Connection, dir: File) {
        val manifest = readManifest(dir)
            ?: error("No manifest in ${dir.absolutePath}")
        val copyApi = connection.unwrap(PGConnection::class.java).copyAPI

        // This check runs before anything is written, so a refused dump leaves the database
        // untouched. Columns the schema has but the dump lacks take their defaults, because COPY
        // names only the dumped columns.
        val missing = manifest.tables.flatMap { dump ->
            val present = listColumns(connection, dump.name).toSet()
            dump.columns.filter { it !in present }.map { "${dump.name}.$it" }
        }
        if (missing.isNotEmpty()) {
            error(
                "This dump has columns the current schema no longer has: ${missing.joinToString()}. " +
                    "It was taken by a build too old to restore into this one.",
            )
        }

        connection.autoCommit = false
        try {
            // Switch off triggers, foreign-key enforcement included, for the duration of the load,
            // so a child table can be loaded before its parent.
            connection.createStatement().use {
                it.executeUpdate("SET session_replication_role = replica")
            }
            // All tables are truncated in one statement, so foreign keys between them do not block
            // it.
            if (manifest.tables.isNotEmpty()) {
                val all = manifest.tables.joinToString(", ") { "public.${quoteIdentifier(it.name)}" }
                connection.createStatement().use { it.executeUpdate("TRUNCATE $all") }
            }
            for (dump in manifest.tables) {
                // Tables without a copy file are skipped.
                val file = File(dir, "${dump.name}.copy")
                // A table without a copy file stays empty after the truncate.
                if (file.isFile) {
                    file.inputStream().buffered().use { input ->
                        copyApi.copyIn(
                            "COPY public.${quoteIdentifier(dump.name)} " +
                                "(${dump.columns.joinToString(",") { quoteIdentifier(it) }}) FROM STDIN",
                            input,
                        )
                    }
                }
            }
            // Sequences missing from the manifest keep their current values.
            for (seq in manifest.sequences) {
                // `true` means the next nextval() returns lastValue + 1.
                connection.prepareStatement("SELECT setval(?, ?, true)").use { ps ->
                    // Quoted, so a mixed-case name is not folded to lower case.
                    ps.setString(1, "public.${quoteIdentifier(seq.name)}")
                    ps.setLong(2, seq.lastValue)
                    ps.executeQuery().close()
                }
            }
            connection.createStatement().use {
                // The role is reset before the commit. On failure, the rollback undoes the earlier
                // SET in the same way.
                it.executeUpdate("SET session_replication_role = DEFAULT")
            }
            connection.commit()
        } catch (e: Exception) {
            connection.rollback()
            throw e
        } finally {
            // Autocommit is always left on here, whatever it was before the restore.
            connection.autoCommit = true
        }
        logger.info("restored {} tables ({} rows)", manifest.tables.size, manifest.tables.sumOf { it.rows })
    }

    /**
     * Lists the tables in `public`, leaving out Flyway's own history table.
     */
    private fun listTables(connection: Connection): List<String> {
        connection.prepareStatement(
            "SELECT tablename FROM pg_tables WHERE schemaname = 'public' AND tablename <> ? ORDER BY tablename",
        ).use { ps ->
            ps.setString(1, flywayHistoryTable)
            // Sorting by name gives every dump the same table order.
            ps.executeQuery().use { rs -> return generateSequence { if (rs.next()) rs.getString(1) else null }.toList() }
        }
    }

    private fun listColumns(connection: Connection, table: String): List<String> {
        connection.prepareStatement(
            """
            SELECT column_name FROM information_schema.columns
            WHERE table_schema = 'public' AND table_name = ? AND is_generated = 'NEVER'
            ORDER BY ordinal_position
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, table)
            // Generated columns are excluded because COPY FROM cannot write to them.
            ps.executeQuery().use { rs -> return generateSequence { if (rs.next()) rs.getString(1) else null }.toList() }
        }
    }

    private fun listSequences(connection: Connection): List<SequenceValue> {
        connection.prepareStatement(
            "SELECT sequencename, last_value FROM pg_sequences WHERE schemaname = 'public'",
        ).use { ps ->
            ps.executeQuery().use { rs ->
                // Sequences without a last_value are skipped, not treated as the end of the rows.
                return generateSequence { if (rs.next()) rs else null }
                    .mapNotNull { row ->
                        row.getObject(2)?.let { value ->
                            SequenceValue(row.getString(1), (value as Number).toLong())
                        }
                    }
                    .toList()
            }
        }
    }

    /**
     * Quoting for a name interpolated into SQL. Names that are blank or contain a double quote
     * or a NUL character are refused rather than escaped.
     */
    private fun quoteIdentifier(name: String): String {
        // For example, order_items becomes "order_items", which keeps its exact case.
        require(name.isNotBlank() && '"' !in name && '\u0000' !in name) { "Unusable identifier: '$name'" }
        return "\"$name\""
    }
}
