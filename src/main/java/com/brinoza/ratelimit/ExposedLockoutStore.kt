/*
 * Stores rate-limit lockouts in a database table through Exposed. Each public LockoutStore method
 * opens its own transaction and hands the work to a private helper that runs inside it. Saving
 * deletes the key's row and inserts a new one in that same transaction. Reads turn rows into
 * LockoutInfo, deriving epoch milliseconds and the time remaining from the stored expiry.
 */
package com.brinoza.ratelimit

import java.time.Instant

import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greater
import org.jetbrains.exposed.sql.SqlExpressionBuilder.less
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.statements.InsertStatement
import org.jetbrains.exposed.sql.transactions.transaction

class ExposedLockoutStore : LockoutStore {
    override fun save(info: LockoutInfo) {
        transaction {
            insertLockout(info, this)
        }
    }

    /**
     * Returns null when no row matches and also when several rows share the key, because
     * singleOrNull yields null for more than one element.
     */
    override fun find(key: String): LockoutInfo? = transaction {
        findByKey(key, this)
    }

    override fun remove(key: String) {
        transaction {
            deleteByKey(key, this)
        }
    }

    override fun findAll(): List<LockoutInfo> = transaction {
        queryActive(this)
    }

    override fun clear() {
        transaction {
            deleteExpired(this)
        }
    }

    // Replaces any existing lockout for the same key
    private fun insertLockout(info: LockoutInfo, transaction: Transaction): InsertStatement<Number> {
        // The delete and insert share the caller's transaction, so a key ends up with one row,
        // which keeps find's singleOrNull able to return it.
        RateLimitLockoutsTable.deleteWhere { RateLimitLockoutsTable.key eq info.key }

        return RateLimitLockoutsTable.insert {
            it[key] = info.key
            it[expiresAt] = info.expiresAt
            it[reason] = info.reason
            // createdAt comes from the clock at insert time, not from info, so re-saving a key
            // resets it.
            it[createdAt] = Instant.now()
        }
    }

    private fun keyEquals(key: String): Op<Boolean> {
        return RateLimitLockoutsTable.key eq key
    }

    /**
     * The row is not checked for expiry here, so an expired lockout is still returned until clear
     * deletes it.
     */
    private fun findByKey(key: String, transaction: Transaction): LockoutInfo? {
        return RateLimitLockoutsTable
            .selectAll()
            .where { keyEquals(key) }
            .singleOrNull()
            ?.let { row ->
                val expiresAt = row[RateLimitLockoutsTable.expiresAt]
                // remainingMs may be negative; with expiresAt at epoch 10,000 ms and the clock at
                // 12,000 ms it is -2,000.
                LockoutInfo(
                    key = row[RateLimitLockoutsTable.key],
                    expiresAtMs = expiresAt.toEpochMilli(),
                    expiresAt = expiresAt,
                    remainingMs = expiresAt.toEpochMilli() - System.currentTimeMillis(),
                    reason = row[RateLimitLockoutsTable.reason]
                )
            }
    }

    private fun deleteByKey(key: String, transaction: Transaction): Int {
        return RateLimitLockoutsTable.deleteWhere { RateLimitLockoutsTable.key eq key }
    }

    private fun expiresAfter(instant: Instant): Op<Boolean> {
        return RateLimitLockoutsTable.expiresAt greater instant
    }

    private fun queryActive(transaction: Transaction): List<LockoutInfo> {
        // The filter reads the clock once, but remainingMs reads it again per row, so a row near
        // its expiry can report zero or slightly negative time.
        val now = Instant.now()
        return RateLimitLockoutsTable
            .selectAll()
            .where { expiresAfter(now) }
            .map { row ->
                val expiresAt = row[RateLimitLockoutsTable.expiresAt]
                LockoutInfo(
                    key = row[RateLimitLockoutsTable.key],
                    expiresAtMs = expiresAt.toEpochMilli(),
                    expiresAt = expiresAt,
                    remainingMs = expiresAt.toEpochMilli() - System.currentTimeMillis(),
                    reason = row[RateLimitLockoutsTable.reason]
                )
            }
    }

    // Deletes lockouts that have already expired
    private fun deleteExpired(transaction: Transaction): Int {
        // The comparison is strict, so a row whose expiry equals now is kept here and also left
        // out by queryActive's strict greater-than.
        val now = Instant.now()
        return RateLimitLockoutsTable.deleteWhere {
            expiresAt less now
        }
    }
}
