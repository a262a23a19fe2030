/*
 * Persists the GeoIP settings row and the installed-database records through Exposed tables. The
 * licence key is never stored in plain form: storeLicenceKey seals it under the key ring's current
 * generation, and loadLicenceKey opens it with whichever generation the row records. rewrap lets
 * key rotation move the wrapped data key to a new generation without touching the ciphertext.
 * Every settings write targets the one row with id SINGLETON_ROW_ID. These are updates only, so
 * they change nothing until that row exists.
 */
package com.brinoza.burrow.geoip.persistence

import com.brinoza.burrow.geoip.config.GeoipConfig
import com.brinoza.burrow.geoip.config.LicenceStore
import com.brinoza.burrow.platform.core.RewrappableTable
import com.brinoza.burrow.platform.core.MasterKeyRing
import com.brinoza.geoip.GeoIpStore
import com.brinoza.geoip.GeoipCredentials
import com.brinoza.geoip.GeoipDatabase
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.upsert
import org.slf4j.LoggerFactory

class GeoipLicenceStore(private val keyRing: MasterKeyRing) : GeoIpStore, LicenceStore, RewrappableTable {

    /**
     * Used only for warnings when a stored licence key cannot be opened.
     */
    private val logger = LoggerFactory.getLogger(GeoipLicenceStore::class.java)

    /** The table holding the secret this store re-wraps: the MaxMind licence key. */
    override fun tableName(): String = GeoipConfigTable.tableName

    /**
     * Rewraps the stored key bytes from their current generation to keyVersion. Returns the
     * number of rows rewritten: 0 when there is no row, no stored key, no version or no change,
     * otherwise 1.
     */
    override fun rewrap(block: (ByteArray, Int) -> ByteArray, keyVersion: Int): Int {
        // This opens no transaction of its own, so the caller must already be inside an Exposed
        // transaction.
        val row = configRow() ?: return 0
        val dek = row[GeoipConfigTable.licenseDek] ?: return 0
        val oldVersion = row[GeoipConfigTable.licenseKeyVersion] ?: return 0
        // For example, a row at version 3 rewrapped to 3 is left alone, while a rewrap to 4 calls
        // block(dek, 3), stores version 4 and returns 1.
        if (oldVersion == keyVersion) return 0
        // Only the wrapped data key and its version change; the licence ciphertext stays valid
        // because it is encrypted under the unwrapped data key, which does not change.
        GeoipConfigTable.update({ GeoipConfigTable.id eq SINGLETON_ROW_ID }) {
            it[licenseDek] = block(dek, oldVersion)
            it[licenseKeyVersion] = keyVersion
        }
        return 1
    }

    override fun loadSettings(): GeoipConfig = transaction {
        // With no settings row, the feature reads as disabled with no credentials or timestamps.
        val row = configRow()
            ?: return@transaction GeoipConfig(false, null, false, null, null, null)
        GeoipConfig(
            enabled = row[GeoipConfigTable.enabled],
            accountId = row[GeoipConfigTable.accountId],
            hasLicenseKey = row[GeoipConfigTable.licenseCiphertext] != null,
            lastCheckedAt = row[GeoipConfigTable.lastCheckedAt],
            lastUpdatedAt = row[GeoipConfigTable.lastUpdatedAt],
            lastError = row[GeoipConfigTable.lastError],
        )
    }

    override fun setEnabled(enabled: Boolean) {
        transaction {
            GeoipConfigTable.update({ GeoipConfigTable.id eq SINGLETON_ROW_ID }) {
                it[GeoipConfigTable.enabled] = enabled
            }
        }
    }

    /** Seals the licence key with the key ring's key and stores it alongside the account id and the
     *  key version it was sealed under. */
    override fun storeLicenceKey(accountId: String, licenceKey: String) {
        // The key is sealed inside the key-ring callback, and the write runs there too, so the
        // stored keyVersion matches the generation that wrapped the data key.
        keyRing.withCurrentKey { wrapper ->
            val sealed = wrapper.generateAndWrap(licenceKey.toByteArray(Charsets.UTF_8), licenceAad)
            transaction {
                GeoipConfigTable.update({ GeoipConfigTable.id eq SINGLETON_ROW_ID }) {
                    it[GeoipConfigTable.accountId] = accountId
                    it[licenseCiphertext] = sealed.ciphertext
                    it[licenseDek] = sealed.wrappedKey
                    it[licenseKeyVersion] = sealed.keyVersion
                    // A newly stored key discards any earlier error message.
                    it[lastError] = null
                }
            }
        }
    }

    override fun clearLicenceKey() {
        transaction {
            GeoipConfigTable.update({ GeoipConfigTable.id eq SINGLETON_ROW_ID }) {
                // Nulling all four licence columns makes loadLicenceKey return null and
                // hasLicenseKey false.
                it[accountId] = null
                it[licenseCiphertext] = null
                it[licenseDek] = null
                it[licenseKeyVersion] = null
                it[lastError] = null
            }
        }
    }

    /**
     * A null column, a missing generation or a failed decryption all give null, so callers see
     * only "no usable credentials".
     */
    override fun loadLicenceKey(): GeoipCredentials? = transaction {
        val row = configRow() ?: return@transaction null
        val accountId = row[GeoipConfigTable.accountId] ?: return@transaction null
        val ciphertext = row[GeoipConfigTable.licenseCiphertext] ?: return@transaction null
        val dek = row[GeoipConfigTable.licenseDek] ?: return@transaction null
        val keyVersion = row[GeoipConfigTable.licenseKeyVersion] ?: return@transaction null
        // The key generation that sealed this row may no longer be held.
        val wrapper = keyRing.findKey(keyVersion) ?: run {
            logger.warn("geoip: licence key was sealed under master key generation {}, which is no longer held", keyVersion)
            return@transaction null
        }
        // Only the exception class is logged.
        val licenceKey = runCatching {
            String(wrapper.decryptWithWrappedKey(ciphertext, dek, licenceAad), Charsets.UTF_8)
        }.onFailure { logger.warn("geoip: stored licence key could not be opened ({})", it.javaClass.simpleName) }
            .getOrNull() ?: return@transaction null
        GeoipCredentials(accountId, licenceKey)
    }

    override fun setLastCheckedAt(time: Long) {
        transaction {
            GeoipConfigTable.update({ GeoipConfigTable.id eq SINGLETON_ROW_ID }) {
                it[lastCheckedAt] = time
            }
        }
    }

    override fun setLastUpdatedAt(time: Long) {
        transaction {
            GeoipConfigTable.update({ GeoipConfigTable.id eq SINGLETON_ROW_ID }) {
                // A successful update clears the last error.
                it[lastUpdatedAt] = time
                it[lastError] = null
            }
        }
    }

    override fun recordError(message: String, time: Long) {
        transaction {
            GeoipConfigTable.update({ GeoipConfigTable.id eq SINGLETON_ROW_ID }) {
                // Messages longer than 500 characters are cut; an 800-character message keeps its
                // first 500. The check time is recorded as well.
                it[lastError] = message.take(500)
                it[lastCheckedAt] = time
            }
        }
    }

    override fun listDatabases(): List<GeoipDatabase> = transaction {
        // No ordering is applied, so the list follows whatever order the database returns.
        GeoipDatabasesTable.selectAll().map {
            GeoipDatabase(
                edition = it[GeoipDatabasesTable.edition],
                lastModified = it[GeoipDatabasesTable.lastModified],
                sizeBytes = it[GeoipDatabasesTable.sizeBytes],
                installedAt = it[GeoipDatabasesTable.installedAt],
            )
        }
    }

    override fun saveDatabase(database: GeoipDatabase) {
        transaction {
            // Inserts the record, or overwrites the existing one when the table's key conflicts.
            GeoipDatabasesTable.upsert {
                it[edition] = database.edition
                it[lastModified] = database.lastModified
                it[sizeBytes] = database.sizeBytes
                it[installedAt] = database.installedAt
            }
        }
    }

    /** Forgets every installed database record. */
    fun clearDatabases() {
        // Only database records are removed; the settings row and licence key are kept.
        transaction { GeoipDatabasesTable.deleteAll() }
    }

    /**
     * This takes the first row without filtering by id and needs an enclosing transaction.
     */
    private fun configRow(): ResultRow? = GeoipConfigTable.selectAll().firstOrNull()

    private companion object {
        // The id that every settings update filters on.
        const val SINGLETON_ROW_ID: Short = 1
    }
}
