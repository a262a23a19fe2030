/*
 * Re-encrypts stored DEKs to one key version: each stale row's blob and old version go to the
 * caller's function, and the result is written back.
 */
package com.brinoza.burrow.secrets.persistence

import com.brinoza.burrow.platform.core.RewrappableTable
import com.brinoza.burrow.secrets.model.SecretRewrapper
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

/**
 * Rewraps the per-row DEKs in `secret_values` whose key version differs from the target.
 * [rewrapInTransaction] opens its own transaction; [rewrap] runs in the current one.
 */
class SecretValueRewrapper : RewrappableTable, SecretRewrapper {
    override fun tableName() = "secret values"

    fun rewrapInTransaction(rewrap: (ByteArray, Int) -> ByteArray, targetVersion: Int) =
        transaction { this@SecretValueRewrapper.rewrap(rewrap, targetVersion) }

    override fun rewrap(rewrap: (ByteArray, Int) -> ByteArray, targetVersion: Int): Int {
        // Every row is loaded into a list before any update, including rows already at the target
        // version.
        val rows = SecretValuesTable.selectAll().map {
            Triple(it[SecretValuesTable.id], it[SecretValuesTable.wrappedDek], it[SecretValuesTable.keyVersion])
        }
        // With target 3, rows at versions 2 and 3 yield only the version-2 row.
        val stale = rows.filter { (_, _, v) -> v != targetVersion }
        for ((id, oldBlob, oldVer) in stale) {
            // An exception here stops the loop; inside rewrapInTransaction the whole transaction
            // is rolled back.
            val newBlob = rewrap(oldBlob, oldVer)
            SecretValuesTable.update({ SecretValuesTable.id eq id }) {
                it[wrappedDek] = newBlob
                it[keyVersion] = targetVersion
            }
        }
        // Returns 0 for an empty or fully current table.
        return stale.size
    }
}
