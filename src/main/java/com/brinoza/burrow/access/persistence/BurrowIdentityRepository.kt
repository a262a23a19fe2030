/*
 * Reads and claims the burrow's single identity row through Exposed, each public call in its own
 * transaction. Claiming counts existing rows first and inserts only into an empty table, reporting
 * whether it wrote.
 */
package com.brinoza.burrow.access.persistence

import com.brinoza.burrow.access.identity.AccessStore
import com.brinoza.burrow.access.identity.BurrowIdentity
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Exposed-backed access store for the one identity row in this burrow.
 */
class BurrowIdentityRepository : AccessStore {
    /**
     * Takes the first row, or null before any claim.
     */
    override fun findIdentity(): BurrowIdentity? = transaction {
        selectIdentity()
    }

    /**
     * True only for the call that found the table empty; later claims return false and leave the
     * stored row unchanged.
     */
    override fun claim(identity: BurrowIdentity): Boolean = transaction {
        insertIfEmpty(identity)
    }

    private fun ResultRow.toIdentity(): BurrowIdentity = BurrowIdentity(
        slug = this[BurrowIdentityTable.slug],
        handoffSecret = this[BurrowIdentityTable.handoffSecret],
        ownerAccountId = this[BurrowIdentityTable.ownerAccountId],
        claimedAt = this[BurrowIdentityTable.claimedAt],
    )

    private fun Transaction.selectIdentity(): BurrowIdentity? =
        BurrowIdentityTable.selectAll().firstOrNull()?.toIdentity()

    // Only claims the burrow when no identity row exists yet.
    private fun Transaction.insertIfEmpty(identity: BurrowIdentity): Boolean {
        if (BurrowIdentityTable.selectAll().count() > 0) return false

        BurrowIdentityTable.insert {
            // Fixed id 1 under the primary key keeps the table to this one row.
            it[id] = 1
            it[slug] = identity.slug
            it[handoffSecret] = identity.handoffSecret
            it[ownerAccountId] = identity.ownerAccountId
            it[claimedAt] = identity.claimedAt
        }
        return true
    }
}
