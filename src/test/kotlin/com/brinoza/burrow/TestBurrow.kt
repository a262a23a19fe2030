package com.brinoza.burrow

import com.brinoza.burrow.access.identity.BurrowIdentity
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.core.AppConfig
import com.brinoza.deploy.receiver.CrashLoopGuard
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.bearerAuth
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlinx.coroutines.runBlocking
import stubs.gate.GateStub
import stubs.gate.startGateStub
import java.io.File
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.sql.DriverManager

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
            config, CrashLoopGuard(dataDir.path, config.jarPath), appliedVersionReader = { false },
            backupSourceDb = { DriverManager.getConnection(url, "postgres", "") },
            restoreSuperuserDb = { DriverManager.getConnection(url, "postgres", "") },
        )
        if (claimed) services.accessStore.claim(BurrowIdentity("den", secret, "acct-owner", System.currentTimeMillis()))
    }

    /** A session token the gate stand-in opens for the member signed up as [email]. */
    fun token(email: String = GateStub.OWNER_EMAIL): String {
        val request = HttpRequest.newBuilder(URI("$gateUrl/stub/sessions"))
            .POST(HttpRequest.BodyPublishers.ofString("""{"email":"$email"}""")).build()
        val body = java.net.http.HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
        return Regex("\"token\":\"([^\"]+)\"").find(body)!!.groupValues[1]
    }

    /** Runs [block] against [configureApplication] with a JSON client signed in as [email]. */
    fun test(email: String = GateStub.OWNER_EMAIL, block: suspend ApplicationTestBuilder.(HttpClient) -> Unit) {
        val bearer = token(email)
        testApplication {
            application { configureApplication(config, services) }
            val client = createClient {
                install(ContentNegotiation) { json() }
                defaultRequest { bearerAuth(bearer) }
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
