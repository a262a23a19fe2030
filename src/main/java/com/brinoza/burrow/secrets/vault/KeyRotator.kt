/*
 * Rotates the master key by handing the keyring a callback that, inside one database transaction,
 * rewraps the stored keys of every registered table to the new key version. The callback then
 * checks that no column still refers to another version and writes an audit record. Any exception
 * in that work is logged and turned into false, which is what the callback returns to the keyring.
 * The keyring's own outcome is mapped to RotationResult, and a successful rotation also gets the
 * fingerprint read from the keyring after rotate returns.
 */
package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.platform.core.KeyVersionColumns
import com.brinoza.burrow.platform.core.RewrappableTable
import com.brinoza.burrow.platform.core.MasterKeyRing
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.transaction
import org.slf4j.LoggerFactory

class KeyRotator(
    private val keyring: MasterKeyRing,
    private val rewrappableTables: List<RewrappableTable>,
    private val audit: AuditLog
) {
    private val log = LoggerFactory.getLogger(KeyRotator::class.java)

    /**
     * The outcome of rotate, one case for each keyring outcome; only Rotated carries data, the new
     * version number and the fingerprint.
     */
    sealed interface RotationResult {
        data class Rotated(val fingerprint: String, val keyVersion: Int) : RotationResult
        data object NotRotatable : RotationResult
        data object Failed : RotationResult
    }

    fun rotate(actor: AuditActor, ip: String?): RotationResult {
        return when (val result = keyring.rotate { keyVersion -> tryRotate(actor, ip, keyVersion) }) {
            is MasterKeyRing.RotationResult.Rotated ->
                RotationResult.Rotated(keyring.fingerprint(), result.newVersion)
            MasterKeyRing.RotationResult.Failed -> RotationResult.Failed
            MasterKeyRing.RotationResult.NotRotatable -> RotationResult.NotRotatable
        }
    }

    /**
     * Reorders the arguments for the keyring: the row's own version is passed as the source and
     * keyVersion as the target.
     */
    private fun rewrapBytes(keyVersion: Int, bytes: ByteArray, version: Int): ByteArray =
        keyring.rewrapKey(bytes, version, keyVersion)

    private fun Transaction.rewrapAllTables(keyVersion: Int, actor: AuditActor, ip: String?) {
        rewrappableTables.forEach { table ->
            val rewrapped = table.rewrap({ bytes, version -> rewrapBytes(keyVersion, bytes, version) }, keyVersion)
            log.info("key rotation: rewrapped {} row(s) of {}", rewrapped, table.tableName())
        }
        // Runs only after every registered table has been rewrapped. A non-empty list means some
        // column still holds an older version, and error throws IllegalStateException, which
        // leaves the Exposed transaction and rolls back all the rewraps made in it.
        val stale = KeyVersionColumns.listKeyVersionColumns(keyVersion)
        if (stale.isNotEmpty()) {
            error("key rotation aborted: ${stale.joinToString(", ")} still hold an older master key generation. " +
                    "Every table sealed under the keyring must implement RewrappableTable and be registered with KeyRotator.")
        }
        // Reached only when the stale-column check passes, so a failed rotation leaves no audit
        // record from here.
        audit.record(actor, AuditEvent.RotateMasterKey(keyVersion), ip = ip)
    }

    private fun tryRotate(actor: AuditActor, ip: String?, keyVersion: Int): Boolean =
        runCatching {
            transaction { rewrapAllTables(keyVersion, actor, ip) }
        }.onFailure { e ->
            log.warn("key rotation: the rewrap failed and was rolled back", e)
        }.isSuccess
}
