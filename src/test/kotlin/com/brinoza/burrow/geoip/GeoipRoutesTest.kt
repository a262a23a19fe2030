/*
 * Drives the geoip routes against a stub download server. The stub accepts account 42 only with
 * right-key. One TestBurrow is shared by the whole class, with its download URL pointed at the
 * stub, and both are closed once at the end. The single test moves through credentials, enabling,
 * refresh and the scheduler's daily pass. It then checks that the audit rows targeting ip-data
 * carry geo fields looked up from the installed databases.
 */
package com.brinoza.burrow.geoip

import com.brinoza.burrow.TestBurrow
import com.brinoza.burrow.postJson
import com.brinoza.burrow.str
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import stubs.geoip.GeoipDownloadServer

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GeoipRoutesTest {
    private val maxmind = GeoipDownloadServer("42", "right-key").start()
    private val burrow = TestBurrow("geoip", env = mapOf("BURROW_GEOIP_DOWNLOAD_URL" to maxmind.baseUrl))

    @AfterAll
    fun close() {
        burrow.close()
        maxmind.close()
    }

    /**
     * Renders enabled, accountId, configured and active, then the editions of the installed
     * databases.
     */
    private fun JsonObject.state() = listOf("enabled", "accountId", "configured", "active").map(::str) +
        this["databases"]!!.jsonArray.map { it.str("edition") }

    @Test
    fun `credentials, enabling, refresh and the daily update fill the audit rows' geo fields`() = burrow.test { client ->
        suspend fun status() = client.get("/v1/geoip").body<JsonObject>()
        suspend fun send(path: String, body: String, ip: String = "10.0.0.2") = client.postJson(path, body, ip)
        assertEquals(listOf("false", "null", "false", "false"), status().state())
        // Enabling with no credentials stored is BadRequest.
        assertEquals(HttpStatusCode.BadRequest, send("/v1/geoip/enabled", """{"enabled":true}""").status)
        // A 65-character account id, a blank licence key and an empty body are each refused.
        for (bad in listOf("""{"accountId":"${"4".repeat(65)}","licenseKey":"k"}""", """{"accountId":"42","licenseKey":"  "}""", "{}")) {
            assertEquals(HttpStatusCode.BadRequest, send("/v1/geoip/credentials", bad).status, bad)
        }

        // Wrong credentials are stored without a check; the refresh that follows is what fails.
        send("/v1/geoip/credentials", """{"accountId":"42","licenseKey":"wrong-key"}""")
        val refused = send("/v1/geoip/refresh", "")
        assertEquals(HttpStatusCode.BadGateway, refused.status)
        // Both editions fail, and their messages are joined with a semicolon; the same text is
        // kept as lastError.
        val reason = "GeoLite2-City: MaxMind rejected the credentials (HTTP 401); GeoLite2-ASN: MaxMind rejected the credentials (HTTP 401)"
        assertEquals(reason, refused.body<JsonObject>().str("message"))
        assertEquals(reason, status().str("lastError"))

        // The account id is trimmed, and saving credentials clears the previous lastError.
        val configured = send("/v1/geoip/credentials", """{"accountId":" 42 ","licenseKey":"right-key"}""").body<JsonObject>()
        assertEquals(listOf("false", "42", "true", "false", "null"), configured.state() + configured.str("lastError"))
        // Enabled before any database is installed: the first refresh starts the daily update.
        assertEquals(listOf("true", "42", "true", "false"), send("/v1/geoip/enabled", """{"enabled":true}""").body<JsonObject>().state())
        val refreshed = send("/v1/geoip/refresh", "")
        assertEquals(HttpStatusCode.OK, refreshed.status)
        assertEquals("Updated GeoLite2-City, GeoLite2-ASN.", refreshed.body<JsonObject>().str("message"))
        // After the refresh the burrow is active, with both editions installed.
        assertEquals(listOf("true", "42", "true", "true", "GeoLite2-ASN", "GeoLite2-City"), status().state())
        // The daily update: a reference over a day old runs its first pass at once, with no refresh call.
        val checked = status().str("lastCheckedAt")
        // A start reference two days back makes the scheduler run its first pass at once; the loop
        // then waits up to 15 seconds for lastCheckedAt to change.
        burrow.services.geoipScheduler.start(System.currentTimeMillis() - 2 * 86_400_000L)
        val deadline = System.currentTimeMillis() + 15_000
        while (status().str("lastCheckedAt") == checked && System.currentTimeMillis() < deadline) delay(200)
        assertNotEquals(checked, status().str("lastCheckedAt"))
        assertEquals("false", send("/v1/geoip/enabled", """{"enabled":false}""").body<JsonObject>().str("active"))
        assertEquals("true", send("/v1/geoip/enabled", """{"enabled":true}""", ip = "192.0.2.10").body<JsonObject>().str("active"))
        send("/v1/geoip/refresh", "", ip = "203.0.113.200")

        // Clearing the credentials also resets enabled, configured and active.
        val cleared = client.delete("/v1/geoip/credentials") { header("CF-Connecting-IP", "10.0.0.2") }.body<JsonObject>()
        assertEquals(listOf("false", "null", "false", "false"), cleared.state())
        send("/v1/geoip/enabled", """{"enabled":false}""", ip = "192.0.2.11")

        val rows = client.get("/v1/audit?target=ip-data").body<JsonObject>()["events"]!!.jsonArray
        // The order is ignored, but the count is exact: three refreshes from refresh calls, with
        // no extra row for the scheduler's pass.
        assertEquals(
            listOf("configure", "configure", "enable", "enable", "disable", "disable", "refresh", "refresh", "refresh", "clear").sorted(),
            rows.map { it.str("action").removePrefix("geoip.") }.sorted(),
        )
        val london = """{"country":"GB","city":"London","asn":64496,"organisation":"Example Transit Ltd"}"""
        val seattle = """{"country":"US","city":"Seattle","asn":64510,"organisation":"Example Networks Inc"}"""
        assertEquals(
            setOf("10.0.0.2 null", "192.0.2.10 $london", "203.0.113.200 $seattle", "192.0.2.11 null"),
            rows.map { it.str("sourceIp") + " " + it.str("geo") }.toSet(),
        )
    }
}
