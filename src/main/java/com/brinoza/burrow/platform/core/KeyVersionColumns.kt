package com.brinoza.burrow.platform.core

import java.sql.Connection
import org.jetbrains.exposed.sql.transactions.TransactionManager

/**
 * Finds the key-version columns of the current schema that hold a value other than an
 * expected key version.
 *
 * The discovery query runs over information_schema, so any column following the
 * `key_version` / `*_key_version` naming convention is picked up.
 */
object KeyVersionColumns {
    // A key-version column is either the bare `key_version` column or a `*_key_version`
    // column on a base table of the current schema.
    private const val KEY_VERSION_SQL = """
        SELECT c.table_name, c.column_name
        FROM information_schema.columns c
        JOIN information_schema.tables t
          ON t.table_schema = c.table_schema AND t.table_name = c.table_name
        WHERE c.table_schema = current_schema()
          AND t.table_type = 'BASE TABLE'
          AND (c.column_name = 'key_version' OR c.column_name LIKE '%\_key\_version')
    """

    /**
     * Returns `table.column` for every key-version column that has at least one non-NULL
     * value different from [keyVersion].
     */
    fun listKeyVersionColumns(keyVersion: Int): List<String> {
        // Reuses the JDBC connection of the current Exposed transaction, so this must run inside
        // one.
        val connection = TransactionManager.current().connection.connection as Connection
        // The discovery result is fully read and closed before the per-column queries reuse the
        // connection.
        val discovered =
            connection
                .prepareStatement(KEY_VERSION_SQL)
                .use { statement ->
                    statement.executeQuery().use { resultSet ->
                        buildList {
                            // No matching columns gives an empty list.
                            while (resultSet.next()) {
                                add(resultSet.getString(1) to resultSet.getString(2))
                            }
                        }
                    }
                }
        // Only a stored version that is not the expected one counts; NULL is fine.
        return discovered
            .filter { (table, column) -> hasOtherKeyVersion(connection, table, column, keyVersion) }
            .map { (table, column) -> "$table.$column" }
    }

    /**
     * True when at least one row holds a non-NULL version different from keyVersion. An empty
     * table gives false.
     */
    private fun hasOtherKeyVersion(
        connection: java.sql.Connection,
        table: String,
        column: String,
        keyVersion: Int,
    ): Boolean {
        // Identifiers are double-quoted, so embedded quotes are doubled
        val quotedTable = table.replace("\"", "\"\"")
        // For example, a"b becomes a""b.
        val quotedColumn = column.replace("\"", "\"\"")
        // Identifiers cannot be bound as parameters, so they are inlined. Only the version is
        // bound.
        return connection
            .prepareStatement(
                "SELECT 1 FROM \"$quotedTable\" " +
                    "WHERE \"$quotedColumn\" IS NOT NULL AND \"$quotedColumn\" <> ? LIMIT 1",
            ).use { statement ->
                statement.setInt(1, keyVersion)
                // LIMIT 1 lets the first matching row decide.
                statement.executeQuery().use { it.next() }
            }
    }
}
