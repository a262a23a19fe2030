package com.brinoza.burrow.note

import com.brinoza.burrow.note.model.BurrowNote
import com.brinoza.burrow.note.model.NoteStore
import com.brinoza.burrow.note.persistence.ExposedNoteRepository
import java.sql.DriverManager
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.flywaydb.core.Flyway
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ExposedNoteRepositoryTest {
    private val dbName = "burrow_test_note"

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
    fun `notes page newest first by offset, and update and delete report a missing row`() {
        val store: NoteStore = ExposedNoteRepository()
        val ids = (1..3L).map { t ->
            UUID.randomUUID().also { store.save(BurrowNote(it, "note $t", "alice", "acc-1", t, t)) }
        }
        assertEquals(3L, store.count())
        assertEquals(listOf("note 3", "note 2", "note 1"), (0..2L).map { store.findAtOffset(it)?.content })
        assertNull(store.findAtOffset(3))

        assertTrue(store.updateContent(ids[0], "edited", 9))
        val edited = store.findAtOffset(2)!!
        assertEquals(BurrowNote(ids[0], "edited", "alice", "acc-1", 1, 9), edited)

        assertTrue(store.deleteById(ids[2]))
        assertFalse(store.deleteById(ids[2]))
        assertFalse(store.updateContent(ids[2], "gone", 10))
        assertEquals(2L, store.count())
        assertEquals("note 2", store.findAtOffset(0)?.content)
    }
}
