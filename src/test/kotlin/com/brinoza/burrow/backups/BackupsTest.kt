package com.brinoza.burrow.backups

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.persistence.ExposedAuditStore
import com.brinoza.burrow.backups.application.BackupArchive
import com.brinoza.burrow.backups.application.BackupRestorer
import com.brinoza.burrow.backups.application.BackupRunner
import com.brinoza.burrow.backups.application.BackupStore
import com.brinoza.burrow.backups.persistence.BackupConfigStore
import com.brinoza.burrow.platform.core.MasterKeyRing
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.util.UUID
import javax.crypto.AEADBadTagException
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.flywaydb.core.Flyway
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BackupsTest {
    private val dbName = "burrow_test_backups"
    private val url = "jdbc:postgresql://127.0.0.1:5432/$dbName"
    private val passphrase = "correct horse battery staple"
    private val audit = ExposedAuditStore({ System.currentTimeMillis() })

    @BeforeAll
    fun createDatabase() {
        admin("DROP DATABASE IF EXISTS $dbName WITH (FORCE)")
        admin("CREATE DATABASE $dbName")
        Flyway.configure().dataSource(url, "postgres", "").locations("classpath:db/migration").load().migrate()
        TransactionManager.defaultDatabase =
            Database.connect(url, driver = "org.postgresql.Driver", user = "postgres", password = "")
    }

    @AfterAll
    fun dropDatabase() {
        admin("DROP DATABASE IF EXISTS $dbName WITH (FORCE)")
    }

    /** Each test starts from the seeded row: no passphrase stored. */
    @BeforeEach
    fun clearPassphrase() {
        db().use { it.createStatement().execute("UPDATE backup_config SET passphrase_ct = NULL, passphrase_dek = NULL, passphrase_key_version = NULL") }
    }

    private fun db(): Connection = DriverManager.getConnection(url, "postgres", "")

    private fun admin(sql: String) {
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "").use {
            it.createStatement().execute(sql)
        }
    }

    private fun runner(dataDir: File, keyRing: MasterKeyRing, config: BackupConfigStore, clock: () -> Long) =
        BackupRunner(
            config, BackupStore(File(dataDir, "backups")), ::db, { keyRing.exportKeys() },
            { task -> keyRing.withReadLock(task) }, "1.2.3", audit, dataDir, clock,
        )

    @Test
    fun `a run writes an archive that opens with its passphrase only, pruned to keep`() {
        val dataDir = createTempDirectory("backups").toFile()
        val keyRing = MasterKeyRing.open(null, dataDir.path)
        val config = BackupConfigStore(keyRing)
        var now = 1_700_000_000_000L
        val runner = runner(dataDir, keyRing, config) { now }

        val refused = assertIs<BackupRunner.Receipt.Failed>(runner.create(AuditActor.system()))
        assertEquals("No backup passphrase is set.", refused.reason)
        assertEquals(refused.reason, config.loadConfig().lastError)

        config.storePassphrase(passphrase, now)
        config.saveConfig(enabled = true, intervalMinutes = 60, keep = 1, directory = null)
        assertIs<BackupRunner.Receipt.Ok>(runner.create(AuditActor.system()))
        now += 60_000
        val second = assertIs<BackupRunner.Receipt.Ok>(runner.create(AuditActor.system(), "192.0.2.7"))
        assertEquals(1, second.pruned)
        assertEquals(listOf(second.name), BackupStore(File(dataDir, "backups")).listBackups(File(dataDir, "backups")).map { it.name })
        assertEquals(now, config.loadConfig().lastSuccessAt)

        val archive = File(dataDir, "backups/${second.name}")
        val opened = BackupArchive.openArchive(archive, passphrase)
        assertEquals(now, opened.header.takenAt)
        assertEquals("1.2.3", opened.header.burrowVersion)
        assertTrue(opened.keyringComplete)
        assertTrue("dump/backup_config.copy" in opened.entries)
        assertEquals(BackupArchive.KEYRING_FILE, opened.entries.last())
        assertFailsWith<AEADBadTagException> { BackupArchive.openArchive(archive, "$passphrase!") }
    }

    @Test
    fun `a restore into another install brings the values back under its own master key`() {
        val aad = "secret-value".toByteArray()
        val oldDir = createTempDirectory("backup-old").toFile()
        val oldRing = MasterKeyRing.open(null, oldDir.path)
        val sealed = oldRing.currentKey().generateAndWrap("hunter2".toByteArray(), aad)
        val (project, env, secret) = List(3) { UUID.randomUUID() }
        db().use { c ->
            c.createStatement().execute(
                "INSERT INTO projects VALUES ('$project', 'p', 0, 'u', NULL, 0);" +
                    "INSERT INTO environments VALUES ('$env', '$project', NULL, 'dev', 'dev', true, 'DEVELOPMENT', 'u', NULL, 0);" +
                    "INSERT INTO secrets VALUES ('$secret', '$project', 'DB', 'PLAIN', 'STRING', 'u', NULL, 0)",
            )
            c.prepareStatement(
                "INSERT INTO secret_values (id, secret_id, environment_id, field_name, version, ciphertext, wrapped_dek, " +
                    "key_version, created_by, created_at) VALUES (?, ?, ?, 'value', 1, ?, ?, ?, 'u', 0)",
            ).use {
                it.setObject(1, UUID.randomUUID()); it.setObject(2, secret); it.setObject(3, env)
                it.setBytes(4, sealed.ciphertext); it.setBytes(5, sealed.wrappedKey); it.setInt(6, sealed.keyVersion)
                it.executeUpdate()
            }
        }
        val oldConfig = BackupConfigStore(oldRing).apply { storePassphrase(passphrase, 0) }
        val receipt = assertIs<BackupRunner.Receipt.Ok>(runner(oldDir, oldRing, oldConfig) { 1_700_000_000_000L }.create(AuditActor.system()))
        db().use { it.createStatement().execute("DELETE FROM projects") }

        val newDir = createTempDirectory("backup-new").toFile()
        val newRing = MasterKeyRing.open(null, newDir.path)
        val outcome = BackupRestorer(::db, newRing, audit, newDir)
            .restore(File(oldDir, "backups/${receipt.name}"), passphrase, false, AuditActor.system(), "192.0.2.7")

        assertEquals(BackupRestorer.RestoreOutcome.Ok(1, 1, 1, false), outcome)
        db().use { c ->
            c.createStatement().executeQuery("SELECT ciphertext, wrapped_dek, key_version FROM secret_values").use {
                assertTrue(it.next())
                val plain = newRing.findKey(it.getInt(3))!!.decryptWithWrappedKey(it.getBytes(1), it.getBytes(2), aad)
                assertEquals("hunter2", String(plain))
            }
        }
    }

    @Test
    fun `the stored passphrase still opens after a master-key rotation re-wraps it`() {
        val keyRing = MasterKeyRing.open(null, createTempDirectory("backup-keys").toString())
        val config = BackupConfigStore(keyRing)
        config.storePassphrase("before the rotation", 1L)

        val rotated = keyRing.rotate { version ->
            transaction { config.rewrap({ key, from -> keyRing.encrypt(key, from, version) }, version) } == 1
        }

        assertIs<MasterKeyRing.RotationResult.Rotated>(rotated)
        assertEquals("before the rotation", config.readPassphrase())
    }
}
