package com.brinoza.burrow.machines.persistence

import com.brinoza.burrow.machines.access.BootstrapToken
import com.brinoza.burrow.machines.access.BootstrapTokenStore
import com.brinoza.burrow.machines.access.SealedToken
import com.brinoza.burrow.platform.core.RewrappableTable
import java.util.UUID
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

/**
 * Bootstrap-token registry backed by [BootstrapTokensTable].
 *
 * [markUsed] is a conditional UPDATE (`WHERE id = ? AND used_at IS NULL`) and
 * reports `true` only when it updated exactly one row.
 *
 * Ciphertext, wrapped DEK and key version are three nullable columns. They are
 * mapped to a [SealedToken] only when all three are set. [rewrap] re-wraps
 * the DEK of each listed row via the `block` callback and stamps it with the new version.
 */
class SqlBootstrapTokenStore : BootstrapTokenStore, RewrappableTable {

    override fun tableName(): String = "sealed bootstrap invitations"

    /**
     * Re-wraps the DEK of every bootstrap token whose `token_key_version` is set and
     * differs from [keyVersion], and stamps it with [keyVersion].
     *
     * Rows whose wrapped DEK or key version is NULL are skipped. Ciphertext is left untouched.
     * Returns the count of rows re-wrapped. Runs in the caller's transaction.
     */
    override fun rewrap(block: (ByteArray, Int) -> ByteArray, keyVersion: Int): Int {
        // The whole work list is built before the first UPDATE runs, so no row is changed while
        // the SELECT result is still being read.
        val work = BootstrapTokensTable.selectAll().mapNotNull { row ->
            val wrapped = row[BootstrapTokensTable.tokenWrappedDek] ?: return@mapNotNull null
            val oldVersion = row[BootstrapTokensTable.tokenKeyVersion] ?: return@mapNotNull null
            // Rows already on the current version are skipped.
            if (oldVersion == keyVersion) null else Triple(row[BootstrapTokensTable.id], wrapped, oldVersion)
        }
        // Each row gets its own UPDATE. Nothing here opens a transaction, so all rows commit or
        // roll back together only as part of the caller's transaction.
        for ((id, wrapped, oldVersion) in work) {
            BootstrapTokensTable.update({ BootstrapTokensTable.id eq id }) {
                // Only the wrapped DEK changes. The ciphertext stays valid because the DEK under
                // it is the same, just wrapped under the new key version.
                it[tokenWrappedDek] = block(wrapped, oldVersion)
                it[tokenKeyVersion] = keyVersion
            }
        }
        // This counts the rows selected for re-wrapping, not the update counts. With no rows, or
        // all rows on keyVersion, it is 0.
        return work.size
    }

    override fun insertToken(token: BootstrapToken) {
        transaction {
            BootstrapTokensTable.insert { row ->
                row[BootstrapTokensTable.id] = token.id
                row[BootstrapTokensTable.tokenHash] = token.tokenHash
                row[BootstrapTokensTable.name] = token.name
                row[BootstrapTokensTable.expiresAt] = token.expiresAt
                row[BootstrapTokensTable.usedAt] = token.usedAt
                row[BootstrapTokensTable.usedByMachineId] = token.usedByMachineId
                row[BootstrapTokensTable.createdAt] = token.createdAt
                // Three independent columns — null when the token has no sealed envelope.
                row[BootstrapTokensTable.tokenCiphertext] = token.sealedToken?.ciphertext
                row[BootstrapTokensTable.tokenWrappedDek] = token.sealedToken?.wrappedDek
                row[BootstrapTokensTable.tokenKeyVersion] = token.sealedToken?.keyVersion
            }
        }
    }

    override fun findByHash(hash: String): BootstrapToken? = transaction {
        BootstrapTokensTable.selectAll()
            .where { BootstrapTokensTable.tokenHash eq hash }
            .firstOrNull()
            ?.toToken()
    }

    override fun findById(id: UUID): BootstrapToken? = transaction {
        BootstrapTokensTable.selectAll()
            .where { BootstrapTokensTable.id eq id }
            .firstOrNull()
            ?.toToken()
    }

    override fun listActive(now: Long): List<BootstrapToken> = transaction {
        BootstrapTokensTable.selectAll()
            .where {
                (BootstrapTokensTable.usedAt.isNull()) and (BootstrapTokensTable.expiresAt greater now)
            }
            .orderBy(BootstrapTokensTable.createdAt to SortOrder.DESC)
            .map { it.toToken() }
    }

    override fun deleteToken(id: UUID): Boolean = transaction {
        // This returns false when no row had this id.
        BootstrapTokensTable.deleteWhere { BootstrapTokensTable.id eq id } > 0
    }

    /**
     * Conditional UPDATE guarded by `used_at IS NULL` — returns true only when
     * exactly one row was updated, so an already-used token reports false.
     */
    override fun markUsed(id: UUID, machineId: UUID, usedAt: Long): Boolean = transaction {
        val rows = BootstrapTokensTable.update({
            (BootstrapTokensTable.id eq id) and BootstrapTokensTable.usedAt.isNull()
        }) {
            it[BootstrapTokensTable.usedAt] = usedAt
            it[BootstrapTokensTable.usedByMachineId] = machineId
        }
        // A second call for the same id finds used_at already set, matches no row and returns
        // false, so a token can be consumed only once. An unknown id also returns false.
        rows == 1
    }

    private fun ResultRow.toToken() = BootstrapToken(
        id = this[BootstrapTokensTable.id],
        tokenHash = this[BootstrapTokensTable.tokenHash],
        name = this[BootstrapTokensTable.name],
        expiresAt = this[BootstrapTokensTable.expiresAt],
        usedAt = this[BootstrapTokensTable.usedAt],
        usedByMachineId = this[BootstrapTokensTable.usedByMachineId],
        createdAt = this[BootstrapTokensTable.createdAt],
        // The sealed-token envelope is built only when all three columns are
        // non-null; any other state maps to no envelope.
        sealedToken = run {
            val ctOut = this[BootstrapTokensTable.tokenCiphertext]
            val wOut = this[BootstrapTokensTable.tokenWrappedDek]
            val kvOut = this[BootstrapTokensTable.tokenKeyVersion]
            if (ctOut != null && wOut != null && kvOut != null) {
                SealedToken(
                    ciphertext = ctOut,
                    wrappedDek = wOut,
                    keyVersion = kvOut,
                )
            } else {
                null
            }
        },
    )
}
