package com.brinoza.burrow.machines.persistence

import com.brinoza.burrow.machines.auth.NonceStore
import org.jetbrains.exposed.sql.SqlExpressionBuilder.less
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insertIgnore
import org.jetbrains.exposed.sql.transactions.transaction

/** DB-backed replay nonce store. consumeNonce returns false if already seen. */
class MachineNonceStore(private val replayWindowMillis: Long) : NonceStore {
    /**
     * Rows older than seenAt - replayWindowMillis are purged first, so a nonce is refused only while its
     * earlier sighting lies inside the window.
     */
    override fun consumeNonce(nonce: String, seenAt: Long): Boolean = transaction {
        MachineNoncesTable.deleteWhere {
            MachineNoncesTable.seenAt less (seenAt - replayWindowMillis)
        }
        val inserted = MachineNoncesTable.insertIgnore {
            it[MachineNoncesTable.nonce] = nonce
            it[MachineNoncesTable.seenAt] = seenAt
        }.insertedCount
        inserted > 0
    }
}
