/*
 * Runs BackupRunner directly against a Postgres test database and a temporary data directory, with
 * a clock the test advances by hand. runner wires the config store, an archive store under
 * dataDir/backups, fresh connections from db, the key ring's exported keys and its read lock, the
 * version 1.2.3 and the shared audit store. One test takes two runs with keep 1, checks the
 * pruning and the stored success time, then opens the archive with the passphrase to read its
 * header and entries.
 */
package com.brinoza.burrow.backups

import com.brinoza.burrow.TestDatabase
import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.persistence.ExposedAuditStore
import com.brinoza.burrow.backups.application.BackupArchive
import com.brinoza.burrow.backups.application.BackupRunner
import com.brinoza.burrow.backups.application.BackupStore
import com.brinoza.burrow.backups.persistence.BackupConfigStore
import com.brinoza.burrow.platform.core.MasterKeyRing
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance

/**
 * A per-class instance lets the BeforeAll and AfterAll methods be ordinary instance methods that
 * create and drop the database.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BackupsTest {
    private val dbName = "burrow_test_backups"
    private val url = "${TestDatabase.SERVER}/$dbName"
    private val passphrase = "correct horse battery staple"
    private val audit = ExposedAuditStore({ System.currentTimeMillis() })

    @BeforeAll
    fun createDatabase() {
        TestDatabase.create(dbName)
    }

    @AfterAll
    fun dropDatabase() {
        TestDatabase.drop(dbName)
    }

    private fun db(): Connection = DriverManager.getConnection(url, "postgres", "")

    /**
     * The read-lock lambda passes each task to the key ring's withReadLock; the clock sets both
     * the archive time and lastSuccessAt.
     */
    private fun runner(dataDir: File, keyRing: MasterKeyRing, config: BackupConfigStore, clock: () -> Long) =
        BackupRunner(
            config, BackupStore(File(dataDir, "backups")), ::db, { keyRing.exportKeys() },
            { task -> keyRing.withReadLock(task) }, "1.2.3", audit, dataDir, clock,
        )

    @Test
    fun `a run writes an archive holding the dump and the key ring, pruned to keep`() {
        val dataDir = createTempDirectory("backups").toFile()
        val keyRing = MasterKeyRing.open(null, dataDir.path)
        val config = BackupConfigStore(keyRing)
        // A fixed clock, so the taken time and lastSuccessAt can be asserted exactly.
        var now = 1_700_000_000_000L
        val runner = runner(dataDir, keyRing, config) { now }

        config.storePassphrase(passphrase, now)
        // With keep 1, the second run must prune the first.
        config.saveConfig(enabled = true, intervalMinutes = 60, keep = 1, directory = null)
        assertIs<BackupRunner.Receipt.Ok>(runner.create(AuditActor.system()))
        // Advancing 60 seconds gives the second run a later time than the first.
        now += 60_000
        val second = assertIs<BackupRunner.Receipt.Ok>(runner.create(AuditActor.system(), "192.0.2.7"))
        assertEquals(1, second.pruned)
        assertEquals(listOf(second.name), BackupStore(File(dataDir, "backups")).listBackups(File(dataDir, "backups")).map { it.name })
        // lastSuccessAt is the clock value of the latest successful run.
        assertEquals(now, config.loadConfig().lastSuccessAt)

        val archive = File(dataDir, "backups/${second.name}")
        val opened = BackupArchive.openArchive(archive, passphrase)
        assertEquals(now, opened.header.takenAt)
        assertEquals("1.2.3", opened.header.burrowVersion)
        assertTrue(opened.keyringComplete)
        assertTrue("dump/backup_config.copy" in opened.entries)
        // The key-ring file is the archive's last entry, after the dump files such as
        // backup_config.copy.
        assertEquals(BackupArchive.KEYRING_FILE, opened.entries.last())
    }
}
