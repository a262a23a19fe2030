package com.brinoza.burrow

import com.brinoza.burrow.access.identity.BurrowIdentity
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.core.AppConfig
import com.brinoza.deploy.receiver.CrashLoopGuard
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import stubs.gate.GateStub
import stubs.gate.startGateStub
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpRequest
import java.nio.file.Files
import java.sql.DriverManager
import kotlin.test.assertEquals

/**
 * One burrow for a test class, joined as the program joins it: its own database (migrated by
 * [DatabaseBootstrap.openDatabase]), data directory and gate stand-in, [AppServices.create], and
 * [configureApplication] in Ktor's test host. Claimed by the stand-in's owner unless [claimed] is false.
 */
class TestBurrow(name: String, claimed: Boolean = true, env: Map<String, String> = emptyMap()) : AutoCloseable {
    val secret = "test-handoff-secret"
    val gate: EmbeddedServer<*, *> = startGateStub(0, secret)
    val gateUrl = "http://127.0.0.1:" + runBlocking { gate.engine.resolvedConnectors().first().port }
    val dataDir: File = Files.createTempDirectory("burrow-$name").toFile()
    private val dbName = "burrow_test_${name}_${System.nanoTime()}"
    val config: AppConfig
    val services: AppServices

    init {
        val url = TestDatabase.create(dbName)
        config = AppConfig.load(
            mapOf(
                "BURROW_DATA_DIR" to dataDir.path,
                "BURROW_GATE_URL" to gateUrl,
                "BURROW_TLS" to "false",
                "BURROW_ENV" to "test",
                "BURROW_JAR" to File(dataDir, "burrow.jar").path,
            ) + env,
        )
        // The handover is declined, so an applied update stages its jar and the test JVM stays up;
        // the test database user (postgres) is a superuser, as the restore needs.
        services = AppServices.create(
            config, CrashLoopGuard(dataDir.path, config.jarPath), handover = { false },
            backupSourceDb = { DriverManager.getConnection(url, "postgres", "") },
            restoreSuperuserDb = { DriverManager.getConnection(url, "postgres", "") },
        )
        if (claimed) services.accessStore.claim(BurrowIdentity("den", secret, "acct-owner", System.currentTimeMillis()))
    }

    /** A session token the gate stand-in opens for the member signed up as [email]. */
    fun token(email: String = GateStub.OWNER_EMAIL): String {
        val request = HttpRequest.newBuilder(URI("$gateUrl/stub/sessions"))
            .POST(HttpRequest.BodyPublishers.ofString("""{"email":"$email"}""")).build()
        val body = java.net.http.HttpClient.newHttpClient().send(request, java.net.http.HttpResponse.BodyHandlers.ofString()).body()
        return Regex("\"token\":\"([^\"]+)\"").find(body)!!.groupValues[1]
    }

    /**
     * Runs [block] against [configureApplication] with a JSON client signed in as [email], over HTTPS
     * when the burrow terminates TLS (it redirects plain HTTP).
     */
    fun test(email: String = GateStub.OWNER_EMAIL, block: suspend ApplicationTestBuilder.(HttpClient) -> Unit) {
        val bearer = token(email)
        testApplication {
            application { configureApplication(config, services) }
            val client = createClient {
                install(ContentNegotiation) { json() }
                defaultRequest {
                    if (services.tlsCertificate != null) url("https://localhost/")
                    bearerAuth(bearer)
                }
            }
            block(client)
        }
    }

    override fun close() {
        gate.stop(0, 0)
        TestDatabase.drop(dbName)
        dataDir.deleteRecursively()
    }
}

/** A JSON client for the program carrying [token]. */
internal fun ApplicationTestBuilder.signedIn(token: String): HttpClient = createClient {
    install(ContentNegotiation) { json() }
    defaultRequest { bearerAuth(token) }
}

/** A request from [ip], with [body] as JSON when given. */
internal suspend fun HttpClient.send(
    method: HttpMethod, path: String, body: String? = null, ip: String? = null, vararg headers: Pair<String, String>,
): HttpResponse = request(path) {
    this.method = method
    ip?.let { header("CF-Connecting-IP", it) }
    headers.forEach { (name, value) -> header(name, value) }
    if (body != null) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }
}

internal suspend fun HttpClient.postJson(path: String, body: String, ip: String? = null) = send(HttpMethod.Post, path, body, ip)

/** The text of [key] in this object: a value's content, "null" when absent, an object or array as JSON. */
internal fun JsonElement?.str(key: String): String = (this!!.jsonObject[key] ?: JsonNull).let { if (it is JsonPrimitive) it.content else it.toString() }

/** The audit rows for [actions], newest first. */
internal suspend fun HttpClient.audit(vararg actions: String): List<JsonObject> =
    get("/v1/audit?limit=100" + actions.joinToString("") { "&action=$it" }).body<JsonObject>()["events"]!!.jsonArray.map { it.jsonObject }

/** The newest [action] row was written by [actor] about [target] from [ip]. */
internal suspend fun assertAudit(client: HttpClient, action: String, actor: String, target: String, ip: String?) {
    val row = client.audit(action).firstOrNull() ?: error("no $action audit row")
    assertEquals(actor, row.str("actorName"), row.toString())
    assertEquals(target, row.str("targetName"), row.toString())
    if (ip != null) assertEquals(ip, row.str("sourceIp"), row.toString())
}

/** An unsigned POST to the gate stand-in. */
internal fun gatePost(b: TestBurrow, path: String) {
    val response = java.net.http.HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI(b.gateUrl + path)).POST(HttpRequest.BodyPublishers.noBody()).build(),
        java.net.http.HttpResponse.BodyHandlers.ofString(),
    )
    assertEquals(200, response.statusCode(), response.body())
}

/** Waits up to 15 s for [condition]. */
internal fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(50)
    }
}

fun freePort(): Int = ServerSocket(0).use { it.localPort }
