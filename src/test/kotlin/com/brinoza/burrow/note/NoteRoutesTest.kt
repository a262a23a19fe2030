/*
 * Tests the note endpoints over HTTP. Each test starts its own TestBurrow, which `use` closes at
 * the end. Notes are posted and edited as a JSON {"content": …} body. Responses wrap one note
 * under "note" with paging fields such as offset and total, and the tests read both. Audit rows
 * from /v1/audit confirm which changes were recorded and from which source address.
 */
package com.brinoza.burrow.note

import com.brinoza.burrow.TestBurrow
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class NoteRoutesTest {
    /**
     * Sends [content] as JSON with a CF-Connecting-IP header, the address that audit rows then
     * report as sourceIp. Uses PUT when [put] is set and POST otherwise.
     */
    private suspend fun HttpClient.write(url: String, content: String, put: Boolean = false): HttpResponse {
        val build: io.ktor.client.request.HttpRequestBuilder.() -> Unit = {
            contentType(ContentType.Application.Json)
            header("CF-Connecting-IP", "203.0.113.9")
            setBody(mapOf("content" to content))
        }
        // The same builder serves both verbs, so edits carry the same header and body shape as
        // posts.
        return if (put) put(url, build) else post(url, build)
    }

    /**
     * Reads one field of the nested "note" object as text. A missing key throws and fails the
     * test.
     */
    private fun JsonObject.note(field: String) = this["note"]!!.jsonObject[field]!!.jsonPrimitive.content

    @Test
    fun `notes are posted, paged newest first, edited and deleted, each change audited`() = TestBurrow("note").use { b ->
        b.test { client ->
            assertEquals(HttpStatusCode.Created, client.write("/v1/note", "first").status)
            // Keeps the two notes' creation times apart, so the newest-first order does not depend
            // on a tie.
            delay(5)
            // The content is trimmed, so "  second \n" is stored as "second", and total counts
            // both notes.
            val posted = client.write("/v1/note", "  second \n").body<JsonObject>()
            assertEquals("second" to "2", posted.note("content") to posted["total"].toString())
            // Newest first puts "second" at offset 0 and "first" at offset 1. The out-of-range
            // offset 9 is answered with the last note, and offset is reported as 1.
            val first = client.get("/v1/note?offset=9").body<JsonObject>()
            assertEquals("first" to "1", first.note("content") to first["offset"].toString())

            val id = first.note("id")
            // An edit changes the content and keeps createdAt. The offset query chooses which page
            // comes back.
            val edited = client.write("/v1/note/$id?offset=1", "edited", put = true).body<JsonObject>()
            assertEquals(listOf("edited", first.note("createdAt")), listOf(edited.note("content"), edited.note("createdAt")))
            // Deleting "second" returns the note that remains ("edited"), with total dropping to
            // 1.
            val left = client.delete("/v1/note/${posted.note("id")}") { header("CF-Connecting-IP", "203.0.113.9") }.body<JsonObject>()
            assertEquals("edited" to "1", left.note("content") to left["total"].toString())

            // Sorted before comparing, so the check does not depend on the order the audit
            // returns: two posts, one edit and one delete.
            val rows = client.get("/v1/audit?target=note").body<JsonObject>()["events"]!!.jsonArray.map { it.jsonObject }
            assertEquals(
                listOf("note.delete", "note.edit", "note.post", "note.post"),
                rows.map { it["action"]!!.jsonPrimitive.content }.sorted(),
            )
            val deleted = rows.first { it["action"]!!.jsonPrimitive.content == "note.delete" }
            assertEquals(
                listOf("owner deleted a burrow note", "203.0.113.9", "owner"),
                listOf("summary", "sourceIp", "actorName").map { deleted[it]!!.jsonPrimitive.content },
            )
        }
    }

    @Test
    fun `bad content and ids answer 400, a missing note 404`() = TestBurrow("note_rules").use { b ->
        b.test { client ->
            for (content in listOf(" \n ", "x".repeat(8_001), "€".repeat(2_667))) {
                assertEquals(HttpStatusCode.BadRequest, client.write("/v1/note", content).status)
            }
            // 2,666 euro signs make 7,998 bytes, which is accepted, so the limit counts UTF-8
            // bytes, not characters.
            assertEquals(HttpStatusCode.Created, client.write("/v1/note", "€".repeat(2_666)).status)
            assertEquals(HttpStatusCode.BadRequest, client.delete("/v1/note/not-a-uuid").status)
            val missing = UUID.randomUUID()
            // A well-formed but unknown id returns 404 for both an edit and a delete.
            assertEquals(HttpStatusCode.NotFound, client.write("/v1/note/$missing", "x", put = true).status)
            assertEquals(HttpStatusCode.NotFound, client.delete("/v1/note/$missing").status)
            // Only the single successful post is audited; none of the refused requests leave an
            // audit row.
            assertEquals("1", client.get("/v1/audit").body<JsonObject>()["total"].toString())
        }
    }
}
