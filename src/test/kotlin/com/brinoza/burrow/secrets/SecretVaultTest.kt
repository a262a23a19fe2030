package com.brinoza.burrow.secrets

import com.brinoza.burrow.audit.events.ActorKind
import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.persistence.ExposedAuditStore
import com.brinoza.burrow.platform.core.MasterKeyRing
import com.brinoza.burrow.secrets.persistence.ExposedEnvironmentRepository
import com.brinoza.burrow.secrets.persistence.ExposedProjectRepository
import com.brinoza.burrow.secrets.persistence.ExposedSecretRepository
import com.brinoza.burrow.secrets.persistence.SecretValueRewrapper
import com.brinoza.burrow.secrets.persistence.SecretValuesTable
import com.brinoza.burrow.secrets.vault.KeyRotator
import com.brinoza.burrow.secrets.vault.ProjectCreator
import com.brinoza.burrow.secrets.vault.SecretLookup
import com.brinoza.burrow.secrets.vault.SecretLookup.LookupResult.Found
import com.brinoza.burrow.secrets.vault.SecretReverter
import com.brinoza.burrow.secrets.vault.SecretSetter
import com.brinoza.burrow.secrets.vault.SecretSetter.SetResult
import java.nio.file.Files
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import org.flywaydb.core.Flyway
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SecretVaultTest {
    private val dbName = "burrow_test_secrets"
    /** A managed keyring (no BURROW_MASTER_KEY) in a fresh directory, shared by the tests as the app shares one. */
    private val keyDir = Files.createTempDirectory("burrow-keys").toFile()
    private val keyring = MasterKeyRing.open(null, keyDir.path)
    private val alice = AuditActor(ActorKind.USER, "acc-1", "alice")
    private val clock: () -> Long = { System.currentTimeMillis() }
    private val audit = ExposedAuditStore(clock)
    private val projects = ExposedProjectRepository()
    private val environments = ExposedEnvironmentRepository()
    private val secrets = ExposedSecretRepository()

    @BeforeAll
    fun createDatabase() {
        admin("DROP DATABASE IF EXISTS $dbName WITH (FORCE)")
        admin("CREATE DATABASE $dbName")
        val url = "jdbc:postgresql://127.0.0.1:5432/$dbName"
        Flyway.configure().dataSource(url, "postgres", "").locations("classpath:db/migration").load().migrate()
        TransactionManager.defaultDatabase =
            Database.connect(url, driver = "org.postgresql.Driver", user = "postgres", password = "")
    }

    @AfterAll
    fun dropDatabase() {
        admin("DROP DATABASE IF EXISTS $dbName WITH (FORCE)")
        keyDir.deleteRecursively()
    }

    private fun admin(sql: String) {
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "").use {
            it.createStatement().execute(sql)
        }
    }

    private fun read(keyring: MasterKeyRing, project: String, version: Int? = null) =
        SecretLookup(projects, environments, secrets, keyring, audit).lookup(project, "dev", "DB_URL", alice, "10.0.0.7", version)

    private fun createProjectWithTwoVersions(project: String) {
        assertIs<ProjectCreator.CreateResult.Created>(ProjectCreator(projects, environments, audit, clock).createProject(project, alice, null))
        val set = SecretSetter(projects, environments, secrets, keyring, audit, clock)
        assertEquals(SetResult.Set("DB_URL", 1, "string"), set.set(project, "dev", "DB_URL", "postgres://one", "string", alice, "10.0.0.7", false))
        assertEquals(SetResult.Set("DB_URL", 2, "string"), set.set(project, "dev", "DB_URL", "postgres://two", "", alice, "10.0.0.7", false))
    }

    @Test
    fun `a secret keeps its versions, reads any of them, and reverts by sealing the old value as a new version`() {
        createProjectWithTwoVersions("api")

        assertEquals(Found("DB_URL", "postgres://two", "string"), read(keyring, "api"))
        assertEquals(Found("DB_URL", "postgres://one", "string"), read(keyring, "api", version = 1))

        val reverter = SecretReverter(projects, environments, secrets, keyring, audit, clock)
        assertEquals(
            SecretReverter.RevertResult.Reverted("DB_URL", 1, 3),
            reverter.revertSecret("api", "dev", "DB_URL", fromVersion = 1, actor = alice, details = "10.0.0.7"),
        )
        assertEquals(Found("DB_URL", "postgres://one", "string"), read(keyring, "api"))
        assertEquals(Found("DB_URL", "postgres://two", "string"), read(keyring, "api", version = 2))
    }

    @Test
    fun `rotating the master key re-wraps every value so each still opens under the new key alone`() {
        createProjectWithTwoVersions("rot")
        val before = keyring.fingerprint()
        val from = keyring.currentVersion()

        val rotated = KeyRotator(keyring, listOf(SecretValueRewrapper()), audit).rotate(alice, "10.0.0.7")

        assertIs<KeyRotator.RotationResult.Rotated>(rotated)
        assertEquals(from + 1, rotated.keyVersion)
        assertNotEquals(before, rotated.fingerprint)
        assertEquals(setOf(rotated.keyVersion), transaction { SecretValuesTable.selectAll().map { it[SecretValuesTable.keyVersion] }.toSet() })
        // The keyring file now holds only the new version, so the values open under it alone.
        val reopened = MasterKeyRing.open(null, keyDir.path)
        assertNull(reopened.findKey(from))
        assertEquals(Found("DB_URL", "postgres://two", "string"), read(reopened, "rot"))
        assertEquals(Found("DB_URL", "postgres://one", "string"), read(reopened, "rot", version = 1))
    }
}
