/*
 * Checks the audit read API: rows come in both from auditLog.record and from a route, then are
 * read back through summaries, filters, paging, the actor list and per-action counts. Rows come
 * back newest first. The short sleeps between writes give each row a later timestamp, so that
 * order is fixed. events returns the whole JSON answer, and actions keeps only each row's action
 * code in that order.
 */
package com.brinoza.burrow.audit

import com.brinoza.burrow.TestBurrow
import com.brinoza.burrow.postJson
import com.brinoza.burrow.str
import com.brinoza.burrow.audit.events.ActorKind
import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray

class AuditRoutesTest {
    private suspend fun HttpClient.events(query: String) = get("/v1/audit?$query").body<JsonObject>()
    private suspend fun HttpClient.actions(query: String) = events(query)["events"]!!.jsonArray.map { it.str("action") }

    @Test
    fun `rows written by the jobs read back newest first through every filter, the actors and the action counts`() =
        TestBurrow("audit").use { b ->
            b.test { client ->
                val alice = AuditActor(ActorKind.USER, "acc-1", "alice")
                // Alice's read of field password in api/prod, version 3, with an ip and a web
                // channel, is the row every single-field filter below must isolate.
                b.services.auditLog.record(alice, AuditEvent.ReadSecret("api", "prod", "DB_URL", 3, "password"), ip = "10.0.0.7", channel = "web")
                Thread.sleep(5)
                // A system logout with no ip gives a row whose target and source IP read back as
                // the string null.
                b.services.auditLog.record(AuditActor.system(), AuditEvent.Logout(null))
                Thread.sleep(5)
                // A row written by an ordinary route, so its summary and source IP come from the
                // request.
                client.postJson("/v1/note", """{"content":"hello"}""", ip = "198.51.100.7")

                val all = client.events("")
                assertEquals("3", all["total"].toString())
                // Destructured newest first: the note posted last, then the logout, then alice's
                // read.
                val (note, logout, read) = all["events"]!!.jsonArray
                assertEquals(
                    listOf("note.post", "USER", "owner", "NOTICE", "SUCCESS", "burrow", "note", "owner posted a burrow note", "198.51.100.7"),
                    listOf("action", "actorType", "actorName", "severity", "outcome", "targetType", "targetName", "summary", "sourceIp").map(note::str),
                )
                assertEquals(listOf("System signed out", "null", "null"), listOf("summary", "targetName", "sourceIp").map(logout::str))
                assertEquals(
                    listOf("alice read secret 'DB_URL' field 'password' in 'api/prod' (v3)", "api/prod/DB_URL", "10.0.0.7", "web", "null"),
                    listOf("summary", "targetName", "sourceIp", "clientChannel", "geo").map(read::str),
                )

                for (filter in listOf("q=DB_url", "actor=alice", "ip=10.0.0", "action=secret.read", "subject=acc-1", "target=api/prod/DB_URL")) {
                    assertEquals(listOf("secret.read"), client.actions(filter), filter)
                }
                assertEquals(listOf("auth.logout"), client.actions("actorType=SYSTEM"))
                assertEquals(listOf("note.post"), client.actions("severity=NOTICE"))
                // Repeated action parameters match either action, and the result is still newest
                // first.
                assertEquals(listOf("auth.logout", "secret.read"), client.actions("action=secret.read&action=auth.logout"))
                // With limit 1 and offset 1 only the middle row comes back, while total still
                // counts all three rows.
                val page = client.events("limit=1&offset=1")
                assertEquals(listOf("auth.logout") to "3", page["events"]!!.jsonArray.map { it.str("action") } to page["total"].toString())
                // A limit of zero still returns the newest row.
                assertEquals(listOf("note.post"), client.actions("limit=0"))

                val actors = client.get("/v1/audit/actors").body<JsonObject>()["actors"]!!.jsonArray
                // Each actor appears once with its type, in the order alice, owner, System.
                assertEquals(listOf("alice USER", "owner USER", "System SYSTEM"), actors.map { it.str("name") + " " + it.str("type") })
                val counts = client.get("/v1/audit/actions?target=api/prod/DB_URL").body<JsonObject>()["actions"]!!.jsonArray
                assertEquals(listOf("secret.read 1"), counts.map { it.str("code") + " " + it.str("count") })
                assertEquals(3, client.get("/v1/audit/actions?actor=alice").body<JsonObject>()["actions"]!!.jsonArray.size)
            }
        }
}
