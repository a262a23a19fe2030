package com.brinoza.burrow.audit

import com.brinoza.burrow.audit.events.ActorKind
import com.brinoza.burrow.audit.events.AuditActionRef
import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditActorRef
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditFilter
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.audit.events.AuditTarget
import com.brinoza.burrow.audit.persistence.ExposedAuditStore
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.flywaydb.core.Flyway
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ExposedAuditStoreTest {
    private val dbName = "burrow_test_audit"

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

    @Test
    fun `recorded events read back through the audit list filters, actors and action counts`() {
        var now = 1_000L
        val log: AuditLog = ExposedAuditStore(clock = { now++ })
        val alice = AuditActor(ActorKind.USER, "acc-1", "alice")
        log.record(alice, AuditEvent.ReadSecret("api", "prod", "DB_URL", 3, "password"), ip = "10.0.0.7", channel = "web")
        log.record(AuditActor.system(), AuditEvent.Logout(null))

        val all = log.findEvents(AuditFilter(), limit = 10, offset = 0)
        assertEquals(2L, log.countEvents(AuditFilter()))
        assertEquals(listOf("auth.logout", "secret.read"), all.map { it.actionCode })
        assertNull(all[0].target)
        assertEquals("System signed out", all[0].summary)
        val read = all[1]
        assertEquals("alice read secret 'DB_URL' field 'password' in 'api/prod' (v3)", read.summary)
        assertEquals(AuditTarget("secret", null, "api/prod/DB_URL"), read.target)
        assertEquals(mapOf("version" to "3", "field" to "password"), read.details)
        assertEquals(alice, read.actor)
        assertEquals("10.0.0.7" to "web", read.sourceIp to read.clientChannel)
        assertNull(read.geo)

        // Each filter of GET /v1/audit narrows to the secret read alone.
        for (filter in listOf(
            AuditFilter(query = "DB_url"),
            AuditFilter(actor = "alice"),
            AuditFilter(ip = "10.0.0"),
            AuditFilter(actions = listOf("secret.read")),
            AuditFilter(targetNames = listOf("api/prod/DB_URL")),
        )) {
            assertEquals(listOf(read.id), log.findEvents(filter, 10, 0).map { it.id }, "$filter")
            assertEquals(1L, log.countEvents(filter), "$filter")
        }
        assertEquals(listOf(read.id), log.findEvents(AuditFilter(), limit = 1, offset = 1).map { it.id })

        assertEquals(
            listOf(AuditActorRef("alice", ActorKind.USER), AuditActorRef("System", ActorKind.SYSTEM)),
            log.listActors(),
        )
        assertEquals(2, log.listActionCounts(AuditFilter()).size)
        assertEquals(
            listOf(AuditActionRef("secret.read", 1)),
            log.listActionCounts(AuditFilter(targetNames = listOf("api/prod/DB_URL"))),
        )
    }
}
