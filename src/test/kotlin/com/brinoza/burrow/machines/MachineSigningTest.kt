package com.brinoza.burrow.machines

import com.brinoza.burrow.audit.persistence.ExposedAuditStore
import com.brinoza.burrow.machines.access.MachineToken
import com.brinoza.burrow.machines.auth.RequestVerifier
import com.brinoza.burrow.machines.catalog.MachineEnrollment
import com.brinoza.burrow.machines.catalog.MachineEnrollment2
import com.brinoza.burrow.machines.persistence.ExposedMachineGrantStore
import com.brinoza.burrow.machines.persistence.ExposedMachineStore
import com.brinoza.burrow.machines.persistence.MachineNonceStore
import com.brinoza.burrow.machines.persistence.MachineTokenRepository
import com.brinoza.burrow.machines.persistence.SqlBootstrapTokenStore
import com.brinoza.burrow.platform.core.BurrowSettings
import com.brinoza.burrow.platform.core.PlatformInfo
import com.brinoza.burrow.secrets.model.Stage
import com.brinoza.challenge.Sha256Hasher
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.sql.DriverManager
import java.util.Base64
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.flywaydb.core.Flyway
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MachineSigningTest {
    private val dbName = "burrow_test_machines"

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
    fun dropDatabase() = admin("DROP DATABASE IF EXISTS $dbName WITH (FORCE)")

    private fun admin(sql: String) {
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "").use {
            it.createStatement().execute(sql)
        }
    }

    /** A machine's key pair as a client holds it: the raw 32-byte public key in standard Base64. */
    private class ClientKey {
        private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val publicKey: String = Base64.getEncoder().encodeToString(pair.public.encoded.copyOfRange(12, 44))
        val private: PrivateKey = pair.private

        fun sign(text: String): String = Base64.getEncoder().encodeToString(
            Signature.getInstance("Ed25519").run { initSign(private); update(text.toByteArray()); sign() },
        )
    }

    @Test
    fun `a signed request is accepted once, and a tampered value, a stale timestamp or a replayed nonce is refused`() {
        val key = ClientKey()
        val nonces = MachineNonceStore(replayWindowMillis = RequestVerifier.REPLAY_WINDOW_MILLIS)
        val now = 1_700_000_000_000L
        val values = listOf("api", "prod", "DB_URL")
        val client = "ratel-cli/1.0"
        fun verify(signedAt: Long, nonce: String, sentValues: List<String> = values, at: Long = now): String? {
            val text = (listOf("secret.read") + values + listOf("$signedAt", nonce)).joinToString("\n") + "\n" + client
            return RequestVerifier.verify(
                key.publicKey, "secret.read", sentValues, signedAt, nonce, client, key.sign(text), nonces, at,
            )
        }

        assertNull(verify(now - 1_000, "n-good"))
        assertEquals("Replay detected (nonce already used)", verify(now - 1_000, "n-good"))
        assertEquals("Invalid signature", verify(now, "n-tamper", sentValues = listOf("api", "prod", "OTHER")))
        assertTrue(verify(now - 60_001, "n-stale")!!.startsWith("Request expired"))
        // A refused signature does not use the nonce up.
        assertNull(verify(now, "n-tamper"))
        // Outside the replay window the nonce row is purged, so it is accepted again.
        val later = now + RequestVerifier.REPLAY_WINDOW_MILLIS + 1
        assertNull(verify(later, "n-good", at = later))
    }

    @Test
    fun `enrolment with a machine token makes an approved ephemeral machine holding the token's grants`() {
        var now = 1_700_000_000_000L
        val clock = { now }
        val settings = object : PlatformInfo {
            override fun getSettings() = BurrowSettings(
                null, false, false, false, null, requireMachineApproval = true, machineTokenTtlMinutes = 60,
                machineIpAllowlistEnabled = false, customDomain = null, certMode = "self-signed", acmeEmail = null,
                timeFormat = "24h",
            )
            override fun saveSettings(settings: BurrowSettings) = Unit
        }
        val machines = ExposedMachineStore()
        val tokens = MachineTokenRepository()
        val grants = ExposedMachineGrantStore()
        val audit = ExposedAuditStore(clock)
        val enrollment = MachineEnrollment(
            machines, SqlBootstrapTokenStore(), settings, audit, clock,
            MachineEnrollment2(machines, tokens, grants, audit, clock),
        )
        val project = UUID.randomUUID()
        val raw = "mtok-" + UUID.randomUUID()
        tokens.store(
            MachineToken(
                id = UUID.randomUUID(), tokenHash = Sha256Hasher.sha256(raw), name = "ci", description = "",
                expiresAt = now + 3_600_000, machineLifetimeSeconds = 600, sourceCidr = "10.0.0.0/8",
                hostnamePattern = "^runner-", namePattern = "ci-{uuid4}", revokedAt = null, expiredAuditedAt = null,
                createdAt = now,
            ),
            mapOf(project to setOf(Stage.STAGING, Stage.PRODUCTION)),
        )

        val key = ClientKey()
        val enrolled = assertIs<MachineEnrollment.EnrollResult.Registered>(
            enrollment.enroll(" $raw ", key.publicKey, "runner-7", "10.1.2.3"),
        ).machine
        assertEquals("ephemeral", enrolled.kind)
        assertTrue(enrolled.isApproved && enrolled.name.matches(Regex("ci-[a-z0-9]{4}")))
        assertEquals(now + 600_000, machines.findById(enrolled.id)!!.expiresAt)
        assertEquals(setOf(Stage.STAGING, Stage.PRODUCTION), grants.getCategories(enrolled.id, project))

        assertEquals(MachineEnrollment.EnrollResult.DuplicateKey, enrollment.enroll(raw, key.publicKey, "runner-7", "10.1.2.3"))
        assertIs<MachineEnrollment.EnrollResult.Refused>(enrollment.enroll(raw, ClientKey().publicKey, "runner-8", "192.168.1.1"))
        assertIs<MachineEnrollment.EnrollResult.Refused>(enrollment.enroll(raw, ClientKey().publicKey, "laptop", "10.1.2.3"))
        assertEquals(MachineEnrollment.EnrollResult.InvalidToken, enrollment.enroll("unknown", ClientKey().publicKey, "runner-9", "10.1.2.3"))
        now += 3_600_000
        assertEquals(MachineEnrollment.EnrollResult.InvalidToken, enrollment.enroll(raw, ClientKey().publicKey, "runner-9", "10.1.2.3"))
    }
}
