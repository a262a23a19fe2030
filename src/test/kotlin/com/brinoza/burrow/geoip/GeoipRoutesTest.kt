package com.brinoza.burrow.geoip

import com.brinoza.burrow.TestBurrow
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import stubs.geoip.GeoipDownloadServer

private fun JsonElement.text(key: String) = jsonObject[key]?.let { if (it is JsonObject) it.toString() else it.jsonPrimitive.content } ?: "null"

private suspend fun HttpClient.send(path: String, body: String, ip: String = "10.0.0.2"): HttpResponse = post(path) {
    contentType(ContentType.Application.Json)
    header("CF-Connecting-IP", ip)
    setBody(body)
}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GeoipRoutesTest {
    private val maxmind = GeoipDownloadServer("42", "right-key").start()
    private val burrow = TestBurrow("geoip", env = mapOf("BURROW_GEOIP_DOWNLOAD_URL" to maxmind.baseUrl))

    @AfterAll
    fun close() {
        burrow.close()
        maxmind.close()
    }

    private fun JsonObject.state() = listOf("enabled", "accountId", "configured", "active").map(::text) +
        this["databases"]!!.jsonArray.map { it.text("edition") }

    @Test
    fun `credentials, enabling and refresh against the download stand-in fill the audit rows' geo fields`() = burrow.test { client ->
        suspend fun status() = client.get("/v1/geoip").body<JsonObject>()
        assertEquals(listOf("false", "null", "false", "false"), status().state())
        assertEquals(HttpStatusCode.BadRequest, client.send("/v1/geoip/enabled", """{"enabled":true}""").status)
        for (bad in listOf("""{"accountId":"${"4".repeat(65)}","licenseKey":"k"}""", """{"accountId":"42","licenseKey":"  "}""", "{}")) {
            assertEquals(HttpStatusCode.BadRequest, client.send("/v1/geoip/credentials", bad).status, bad)
        }

        client.send("/v1/geoip/credentials", """{"accountId":"42","licenseKey":"wrong-key"}""")
        val refused = client.send("/v1/geoip/refresh", "")
        assertEquals(HttpStatusCode.BadGateway, refused.status)
        val reason = "GeoLite2-City: MaxMind rejected the credentials (HTTP 401); GeoLite2-ASN: MaxMind rejected the credentials (HTTP 401)"
        assertEquals(reason, refused.body<JsonObject>().text("message"))
        assertEquals(reason, status().text("lastError"))

        val configured = client.send("/v1/geoip/credentials", """{"accountId":" 42 ","licenseKey":"right-key"}""").body<JsonObject>()
        assertEquals(listOf("false", "42", "true", "false", "null"), configured.state() + configured.text("lastError"))
        assertEquals(listOf("true", "42", "true", "false"), client.send("/v1/geoip/enabled", """{"enabled":true}""").body<JsonObject>().state())
        // The daily job: a reference over a day old runs its first pass at once, with no refresh call.
        burrow.services.geoipScheduler.start(System.currentTimeMillis() - 2 * 86_400_000L)
        val deadline = System.currentTimeMillis() + 15_000
        while (status()["databases"]!!.jsonArray.size < 2 && System.currentTimeMillis() < deadline) delay(200)
        assertEquals(listOf("true", "42", "true", "true", "GeoLite2-ASN", "GeoLite2-City"), status().state())
        val refreshed = client.send("/v1/geoip/refresh", "")
        assertEquals("Updated GeoLite2-City, GeoLite2-ASN.", refreshed.body<JsonObject>().text("message"))
        assertEquals(listOf("true", "42", "true", "true", "GeoLite2-ASN", "GeoLite2-City"), status().state())
        assertEquals("false", client.send("/v1/geoip/enabled", """{"enabled":false}""").body<JsonObject>().text("active"))
        assertEquals("true", client.send("/v1/geoip/enabled", """{"enabled":true}""", ip = "192.0.2.10").body<JsonObject>().text("active"))
        client.send("/v1/geoip/refresh", "", ip = "203.0.113.200")

        val cleared = client.delete("/v1/geoip/credentials") { header("CF-Connecting-IP", "10.0.0.2") }.body<JsonObject>()
        assertEquals(listOf("false", "null", "false", "false"), cleared.state())
        client.send("/v1/geoip/enabled", """{"enabled":false}""", ip = "192.0.2.11")

        val rows = client.get("/v1/audit?target=ip-data").body<JsonObject>()["events"]!!.jsonArray
        assertEquals(
            listOf("configure", "configure", "enable", "enable", "disable", "disable", "refresh", "refresh", "refresh", "clear").sorted(),
            rows.map { it.text("action").removePrefix("geoip.") }.sorted(),
        )
        val london = """{"country":"GB","city":"London","asn":64496,"organisation":"Example Transit Ltd"}"""
        val seattle = """{"country":"US","city":"Seattle","asn":64510,"organisation":"Example Networks Inc"}"""
        assertEquals(
            setOf("10.0.0.2 null", "192.0.2.10 $london", "203.0.113.200 $seattle", "192.0.2.11 null"),
            rows.map { it.text("sourceIp") + " " + it.text("geo") }.toSet(),
        )
    }

    @Test
    fun `a member without burrow config write reads the status but is refused every change`() = burrow.test { client ->
        client.send("/v1/members/invite", """{"email":"viewer@example.test","roleId":"viewer"}""")
        val token = burrow.token("viewer@example.test")
        val viewer = createClient {
            install(ContentNegotiation) { json() }
            defaultRequest { bearerAuth(token) }
        }
        assertEquals(HttpStatusCode.OK, viewer.get("/v1/geoip").status)
        for (path in listOf("/v1/geoip/credentials", "/v1/geoip/enabled", "/v1/geoip/refresh")) {
            assertEquals(HttpStatusCode.Forbidden, viewer.send(path, "{}").status, path)
        }
        assertEquals(HttpStatusCode.Forbidden, viewer.delete("/v1/geoip/credentials").status)
    }
}
