package com.brinoza.burrow.platform

import com.brinoza.burrow.TestBurrow
import com.brinoza.burrow.audit
import com.brinoza.burrow.configureApplication
import com.brinoza.burrow.send
import com.brinoza.burrow.str
import com.brinoza.burrow.platform.console.BurrowEventSink
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import org.slf4j.LoggerFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PlatformRoutesTest {
    private val burrow = TestBurrow("platform_routes")

    @AfterAll
    fun close() = burrow.close()

    private suspend fun HttpClient.json(path: String) = send(HttpMethod.Get, path).body<JsonObject>()

    /** Opens the stream at [url], runs [then], and reads lines until one contains [marker]; false if the stream ends first. */
    private fun streamShows(url: String, token: String, marker: String, then: () -> Unit): Boolean {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.readTimeout = 20_000
        assertEquals("text/event-stream", connection.contentType.substringBefore(';'))
        connection.inputStream.bufferedReader().use { reader ->
            assertEquals(": open", reader.readLine())
            then()
            return generateSequence { reader.readLine() }.any { marker in it }
        }
    }

    @Test
    fun `settings and the time format are saved and audited with the caller's address`() = burrow.test { c ->
        assertEquals(HttpStatusCode.NoContent, c.send(HttpMethod.Put, "/v1/settings", """{"displayName":"  Den  ","autoUpdate":true}""", OWNER_IP).status)
        assertEquals("""{"displayName":"Den","autoUpdate":true}""", c.send(HttpMethod.Get, "/v1/settings").bodyAsText())
        assertEquals(HttpStatusCode.BadRequest, c.send(HttpMethod.Put, "/v1/settings", """{"displayName":"x"}""").status)

        val unknown = c.send(HttpMethod.Put, "/v1/settings/time-format", """{"format":"24H"}""")
        assertEquals(HttpStatusCode.BadRequest to "Unknown time format.", unknown.status to unknown.body<JsonObject>().str("error"))
        assertEquals(HttpStatusCode.NoContent, c.send(HttpMethod.Put, "/v1/settings/time-format", """{"format":"24h"}""", OWNER_IP).status)
        assertEquals("24h", c.json("/auth/me").getValue("burrow").jsonObject.str("timeFormat"))

        for ((action, target) in listOf("settings.change" to "settings", "settings.timeformat" to "time-format")) {
            val row = c.audit(action).single()
            assertEquals(listOf("owner", target, OWNER_IP), listOf(row.str("actorName"), row.str("targetName"), row.str("sourceIp")))
        }
    }

    @Test
    fun `console log files are listed and downloaded, a file reached outside the log folder is refused`() = burrow.test { c ->
        val logs = File(burrow.dataDir, "logs").apply { mkdirs() }
        File(logs, "burrow-2026-01-01.log").writeText("older\n")
        File(logs, "burrow.log").writeText("current line\n")
        File(logs, "notes.txt").writeText("not a log")
        val outside = File(burrow.dataDir, "master-copy.txt").apply { writeText("outside the log folder") }
        Files.createSymbolicLink(File(logs, "burrow-escape.log").toPath(), outside.toPath())

        val listing = c.json("/v1/console/logs")
        val files = listing.getValue("files").jsonArray.map { it.jsonObject }
        assertEquals(listOf("burrow.log", "burrow-2026-01-01.log", "burrow-escape.log").sorted(), files.map { it.str("name") }.sorted())
        assertEquals("burrow.log", files.first().str("name"))
        assertEquals("true", files.first().str("current"))

        val download = c.send(HttpMethod.Get, "/v1/console/logs/burrow.log")
        assertEquals("current line\n", download.bodyAsText())
        assertTrue(download.headers[HttpHeaders.ContentDisposition]!!.contains("burrow.log"))
        for (name in listOf("burrow-escape.log", "notes.txt", "burrow-missing.log")) {
            assertEquals(HttpStatusCode.NotFound, c.send(HttpMethod.Get, "/v1/console/logs/$name").status, name)
        }
    }

    /** Served by Netty as the program serves it: Ktor's test host ends a streamed answer once its writer waits. */
    @Test
    fun `the console stream carries live log lines and the event stream live burrow events to a signed-in caller`() {
        val server = embeddedServer(Netty, port = 0, host = "127.0.0.1") { configureApplication(burrow.config, burrow.services) }.start()
        try {
            val base = "http://127.0.0.1:${runBlocking { server.engine.resolvedConnectors().first().port }}"
            val token = burrow.token()
            val marker = "console-marker-${System.nanoTime()}"
            assertTrue(streamShows("$base/v1/console/stream", token, marker) { LoggerFactory.getLogger("com.brinoza.burrow.test").info(marker) })
            assertTrue(streamShows("$base/v1/events", token, "\"type\":\"backup.finished\"") { BurrowEventSink.record(BurrowEventSink.backupFinished) })
            for (path in listOf("/v1/events", "/v1/console/stream")) {
                assertEquals(401, (URI("$base$path").toURL().openConnection() as HttpURLConnection).responseCode, path)
            }
        } finally {
            server.stop(0, 0)
        }
    }

    @Test
    fun `security settings and the machine IP allowlist are checked, saved and audited`() = burrow.test { c ->
        val ttl = c.send(HttpMethod.Put, "/v1/security", """{"requireMachineApproval":true,"machineTokenTtlMinutes":0}""")
        assertEquals(HttpStatusCode.BadRequest, ttl.status)
        assertEquals(
            HttpStatusCode.NoContent,
            c.send(HttpMethod.Put, "/v1/security", """{"requireMachineApproval":true,"machineTokenTtlMinutes":90,"machineIpAllowlistEnabled":true}""", OWNER_IP).status,
        )
        val saved = c.json("/v1/security")
        assertEquals(listOf("true", "90", "true"), listOf("requireMachineApproval", "machineTokenTtlMinutes", "machineIpAllowlistEnabled").map { saved.str(it) })
        assertEquals(listOf("security", "machine-ip-allowlist"), listOf("security.change", "machine.ip.allowlist.toggle").map { c.audit(it).single().str("targetName") })

        val bad = c.send(HttpMethod.Post, "/v1/security/allowed-ips", """{"cidr":"10.0.0.300/8"}""")
        assertEquals(HttpStatusCode.BadRequest to "\"10.0.0.300/8\" is not an IP address or CIDR block.", bad.status to bad.body<JsonObject>().str("error"))
        val added = c.send(HttpMethod.Post, "/v1/security/allowed-ips", """{"cidr":"10.0.0.0/8","label":"office"}""", OWNER_IP).body<JsonObject>()
        val entry = added.getValue("allowedIps").jsonArray.single().jsonObject
        assertEquals("10.0.0.0/8" to "office", entry.str("cidr") to entry.str("label"))
        assertEquals(HttpStatusCode.Conflict, c.send(HttpMethod.Post, "/v1/security/allowed-ips", """{"cidr":"10.0.0.0/8"}""").status)

        assertEquals(HttpStatusCode.NotFound, c.send(HttpMethod.Delete, "/v1/security/allowed-ips/no-such-id").status)
        val removed = c.send(HttpMethod.Delete, "/v1/security/allowed-ips/${entry.str("id")}", null, OWNER_IP).body<JsonObject>()
        assertEquals(0, removed.getValue("allowedIps").jsonArray.size)
        for (action in listOf("machine.ip.allowlist.add", "machine.ip.allowlist.remove")) {
            val row = c.audit(action).single()
            assertEquals(listOf("10.0.0.0/8", "owner", OWNER_IP), listOf(row.str("targetName"), row.str("actorName"), row.str("sourceIp")))
        }
    }

    @Test
    fun `sign-in and claim paths are rate limited, a body past 1 MiB answers 413, off-network callers get 403 while restricted`() = burrow.test { c ->
        for (prefix in listOf("/auth/me", "/claim/status")) {
            val statuses = (1..24).map { c.send(HttpMethod.Get, prefix, ip = "198.51.100.${prefix.length}").status }
            assertEquals(HttpStatusCode.OK, statuses.first())
            assertTrue(HttpStatusCode.TooManyRequests in statuses, "$prefix: $statuses")
        }
        assertTrue((1..24).all { c.send(HttpMethod.Get, "/v1/settings", ip = "198.51.100.99").status == HttpStatusCode.OK })

        val big = """{"displayName":"${"x".repeat(1_100_000)}","autoUpdate":false}"""
        assertEquals(HttpStatusCode.PayloadTooLarge, c.send(HttpMethod.Put, "/v1/settings", big).status)

        val lan = "192.168.1.20"
        assertEquals(HttpStatusCode.NoContent, c.send(HttpMethod.Put, "/v1/remote-access", """{"restrictToLocalNetwork":true}""", ip = lan).status)
        try {
            val refused = c.send(HttpMethod.Get, "/health", ip = "8.8.8.8")
            assertEquals(HttpStatusCode.Forbidden, refused.status)
            assertTrue(refused.bodyAsText().contains("restricted to its local network"))
            assertEquals(HttpStatusCode.Forbidden, c.send(HttpMethod.Get, "/", ip = "8.8.8.8").status)
            assertEquals(HttpStatusCode.OK, c.send(HttpMethod.Get, "/v1/settings", ip = lan).status)
        } finally {
            assertEquals(HttpStatusCode.NoContent, c.send(HttpMethod.Put, "/v1/remote-access", """{"restrictToLocalNetwork":false}""", ip = lan).status)
        }
        assertEquals(HttpStatusCode.OK, c.send(HttpMethod.Get, "/health", ip = "8.8.8.8").status)
    }

    private companion object {
        const val OWNER_IP = "203.0.113.7"
    }
}
