package com.brinoza.burrow.backups

import com.brinoza.burrow.TestBurrow
import com.brinoza.burrow.audit
import com.brinoza.burrow.str
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class BackupsRoutesTest {
    private val passphrase = "correct horse battery staple"

    /** A request from 203.0.113.9, with [json] as its body when given. */
    private fun from(json: String? = null): HttpRequestBuilder.() -> Unit = {
        header("CF-Connecting-IP", "203.0.113.9")
        if (json != null) {
            contentType(ContentType.Application.Json)
            setBody(json)
        }
    }

    /**
     * Joins the named fields with |; a missing or JSON null field renders as null, as the expected
     * strings show.
     */
    private fun JsonObject.strs(vararg fields: String) = fields.joinToString("|") { str(it) }

    /** The audit rows for [actions], newest first, as `action|target|actor|ip|outcome`. */
    private suspend fun HttpClient.rows(vararg actions: String) =
        audit(*actions).map { it.strs("action", "targetName", "actorName", "sourceIp", "outcome") }

    @Test
    fun `settings, passphrase and directory test keep their bounds and are audited, and the scheduler takes a due run`() = TestBurrow("backups_settings").use { b ->
        b.test { client ->
            assertEquals("false|false|true|null", client.get("/v1/backups").body<JsonObject>().strs("enabled", "hasPassphrase", "isDefaultDirectory", "nextRunAt"))
            // Each body is refused: an interval of 14 minutes, keep 366, a relative directory,
            // enabling while no passphrase is stored, and truncated JSON.
            for (body in listOf(
                """{"enabled":false,"intervalMinutes":14,"keep":3}""",
                """{"enabled":false,"intervalMinutes":60,"keep":366}""",
                """{"enabled":false,"intervalMinutes":60,"keep":3,"directory":"relative/dir"}""",
                """{"enabled":true,"intervalMinutes":60,"keep":3}""",
                """{"enabled":""",
            )) assertEquals(HttpStatusCode.BadRequest, client.put("/v1/backups", from(body)).status, body)
            // A nine-character passphrase is too short to be accepted.
            assertEquals(HttpStatusCode.BadRequest, client.post("/v1/backups/passphrase", from("""{"passphrase":"too short"}""")).status)

            // With no body the route generates a passphrase and returns it; it must be at least 16
            // characters long.
            val issued = client.post("/v1/backups/passphrase", from()).body<JsonObject>().str("passphrase")
            assertTrue(issued.length >= 16, issued)
            val dir = File(b.dataDir, "elsewhere")
            // The directory is sent with spaces around it, and the saved config holds it trimmed.
            val saved = client.put("/v1/backups", from("""{"enabled":true,"intervalMinutes":60,"keep":3,"directory":" ${dir.path} "}"""))
                .body<JsonObject>()
            assertEquals("true|60|3|${dir.path}|false|true", saved.strs("enabled", "intervalMinutes", "keep", "directory", "isDefaultDirectory", "hasPassphrase"))
            // Never run yet: the schedule is due at once.
            assertTrue(saved.str("nextRunAt").toLong() <= System.currentTimeMillis())

            // A plain file, so the directory test can show its not-a-directory message next to the
            // relative-path one and the success.
            val aFile = File(b.dataDir, "a-file").apply { writeText("x") }
            val tried = listOf("relative", aFile.path, dir.path).map {
                client.post("/v1/backups/test", from("""{"directory":"$it"}""")).body<JsonObject>().strs("ok", "error")
            }
            assertEquals(listOf("false|Enter an absolute path.", "false|That path is not a directory.", "true|null"), tried)

            // Only these two rows appear, newest first, so none of the refused calls above left a
            // settings or passphrase row.
            assertEquals(
                listOf("backup.settings|backups|owner|203.0.113.9|SUCCESS", "backup.passphrase|backups|owner|203.0.113.9|SUCCESS"),
                client.rows("backup.settings", "backup.passphrase"),
            )
        }
        // The scheduler the program starts takes the due run by itself; it checks once a minute.
        b.services.backupScheduler.start()
        // Waits up to 90 seconds, checking each second, for the scheduler's first pass to record a
        // success.
        val deadline = System.currentTimeMillis() + 90_000
        while (b.services.backupPolicyProvider.loadConfig().lastSuccessAt == null && System.currentTimeMillis() < deadline) Thread.sleep(1_000)
        // Exactly one archive must land in the chosen directory, not in the default one.
        assertEquals(1, File(b.dataDir, "elsewhere").listFiles()!!.count { it.name.endsWith(".rkb") })
    }

    @Test
    fun `a run is listed, downloaded directly and by ticket, verified and deleted, each audited`() = TestBurrow("backups_files").use { b ->
        b.test { client ->
            val refused = client.post("/v1/backups/run", from()).body<JsonObject>()
            assertEquals("false|No backup passphrase is set.", refused.strs("ok", "error"))
            assertEquals("No backup passphrase is set.", client.get("/v1/backups").body<JsonObject>().str("lastError"))

            client.post("/v1/backups/passphrase", from("""{"passphrase":"$passphrase"}"""))
            val run = client.post("/v1/backups/run", from()).body<JsonObject>()
            val name = run.str("name")
            val listed = client.get("/v1/backups").body<JsonObject>()
            assertEquals(listOf(name), listed["backups"]!!.jsonArray.map { it.jsonObject.str("name") })
            // With one archive, totalBytes equals its size, and the successful run clears the
            // earlier lastError.
            assertEquals(run.str("sizeBytes") + "|null", listed.strs("totalBytes", "lastError"))

            // Runs with no directory set write under dataDir/backups, so the downloaded bytes are
            // compared with that file.
            val archive = File(b.dataDir, "backups/$name").readBytes()
            val direct = client.get("/v1/backups/$name/download", from())
            assertContentEquals(archive, direct.body<ByteArray>())
            assertTrue(direct.headers[HttpHeaders.ContentDisposition]!!.contains(name))
            // The ticket URL serves the archive once; a second fetch is Gone.
            val ticket = client.post("/v1/downloads/tickets", from("""{"kind":"BACKUP","name":"$name"}""")).body<JsonObject>().str("url")
            assertContentEquals(archive, client.get(ticket, from()).body<ByteArray>())
            assertEquals(HttpStatusCode.Gone, client.get(ticket).status)
            assertEquals(HttpStatusCode.NotFound, client.get("/v1/backups/burrow-none.rkb/download").status)

            // With no body, verify uses the stored passphrase and reports that it did.
            assertEquals("true|true|null", client.post("/v1/backups/$name/verify", from()).body<JsonObject>().strs("ok", "usedStoredPassphrase", "error"))
            val wrong = client.post("/v1/backups/$name/verify", from("""{"passphrase":"not the passphrase at all"}""")).body<JsonObject>()
            assertEquals("false|false|That passphrase does not open this backup.", wrong.strs("ok", "usedStoredPassphrase", "error"))
            assertEquals(HttpStatusCode.NotFound, client.post("/v1/backups/burrow-none.rkb/verify").status)

            // Delete answers with the remaining list, which is empty, and deleting again is
            // NotFound.
            assertEquals(0, client.delete("/v1/backups/$name", from()).body<JsonObject>()["backups"]!!.jsonArray.size)
            assertEquals(HttpStatusCode.NotFound, client.delete("/v1/backups/$name").status)

            // Newest first: the refused run at the start is recorded as backup.failed against
            // backups, with its FAILURE outcome.
            assertEquals(
                listOf(
                    "backup.deleted|$name|owner|203.0.113.9|SUCCESS",
                    "backup.verified|$name|owner|203.0.113.9|FAILURE",
                    "backup.verified|$name|owner|203.0.113.9|SUCCESS",
                    "backup.downloaded|$name|owner|203.0.113.9|SUCCESS",
                    "backup.downloaded|$name|owner|203.0.113.9|SUCCESS",
                    "backup.taken|$name|owner|203.0.113.9|SUCCESS",
                    "backup.failed|backups|owner|203.0.113.9|FAILURE",
                ),
                client.rows("backup.taken", "backup.failed", "backup.downloaded", "backup.verified", "backup.deleted"),
            )
        }
    }

    /**
     * The archive is taken while DB_PASSWORD is hunter2; the value, the project list and the
     * master key all change afterwards, and restore must undo the first two.
     */
    @Test
    fun `a restore of the staged archive brings back the secrets as they were, under the rotated key`() = TestBurrow("backups_restore").use { b ->
        b.test { client ->
            val secrets = "/v1/projects/shop/environments/dev/secrets"
            assertEquals(HttpStatusCode.Created, client.post("/v1/projects", from("""{"name":"shop"}""")).status)
            assertEquals(HttpStatusCode.Created, client.post(secrets, from("""{"name":"DB_PASSWORD","value":"hunter2","create":true}""")).status)
            client.post("/v1/backups/passphrase", from("""{"passphrase":"$passphrase"}"""))
            val name = client.post("/v1/backups/run", from()).body<JsonObject>().str("name")

            // Afterwards the value changes, another project comes and the master key rotates.
            assertEquals(HttpStatusCode.Created, client.post(secrets, from("""{"name":"DB_PASSWORD","value":"changed"}""")).status)
            client.post("/v1/projects", from("""{"name":"later"}"""))
            // Rotation re-wraps stored keys; verify afterwards still opens the archive with the
            // stored passphrase.
            assertEquals(HttpStatusCode.OK, client.post("/v1/encryption/rotate", from()).status)
            // The stored passphrase was re-wrapped with the rest: it still opens the archive.
            assertEquals("true", client.post("/v1/backups/$name/verify").body<JsonObject>().str("ok"))

            suspend fun restore(passphrase: String) = client.post("/v1/backups/restore", from("""{"passphrase":"$passphrase"}"""))
            suspend fun available() = client.get("/v1/backups/restore").body<JsonObject>()
            // Restore reads only the dataDir/restore folder; before it exists the answer is
            // NotFound.
            assertEquals(HttpStatusCode.NotFound, restore(passphrase).status)
            val staging = File(b.dataDir, "restore").apply { mkdirs() }
            File(b.dataDir, "backups/$name").copyTo(File(staging, name))
            // A second archive in the folder makes restore a Conflict, and the status explains
            // why.
            File(b.dataDir, "backups/$name").copyTo(File(staging, "burrow-other.rkb"))
            assertEquals(HttpStatusCode.Conflict, restore(passphrase).status)
            assertTrue(available().str("error").startsWith("There is more than one backup in the restore folder"))
            File(staging, "burrow-other.rkb").delete()
            assertEquals("true|$name", available().strs("available", "name"))
            assertEquals(HttpStatusCode.BadRequest, restore("   ").status)
            // A wrong passphrase still streams, and its last event has kind error.
            assertEquals("error", restore("not the passphrase at all").ndjson().last().str("kind"))

            val events = restore(passphrase).ndjson()
            assertEquals(
                listOf("phase|extracting", "phase|loading", "phase|rekeying", "phase|rekeying", "phase|finishing", "done|null"),
                events.map { it.strs("kind", "phase") },
            )
            // One project, one secret and one value come back, matching the state when the archive
            // was taken, without the audit log.
            assertEquals("1|1|1|false", events.last().strs("projects", "secrets", "values", "includedAuditLog"))
            assertEquals("hunter2", client.get("$secrets/DB_PASSWORD").body<JsonObject>().str("value"))
            assertEquals(listOf("shop"), client.get("/v1/projects").body<JsonObject>()["projects"]!!.jsonArray.map { it.jsonObject.str("slug") })
            // After a restore the staged archive is no longer offered.
            assertEquals("false", available().str("available"))
            // The wrong-passphrase attempt is the backup.failed row, older than the restore.
            assertEquals(
                listOf("backup.restored|vault|owner|203.0.113.9|SUCCESS", "backup.failed|backups|owner|203.0.113.9|FAILURE"),
                client.rows("backup.restored", "backup.failed"),
            )
        }
    }

    /**
     * Splits a newline-delimited JSON body into objects, skipping blank lines.
     */
    private suspend fun HttpResponse.ndjson(): List<JsonObject> =
        bodyAsText().lines().filter { it.isNotBlank() }.map { Json.parseToJsonElement(it).jsonObject }
}
