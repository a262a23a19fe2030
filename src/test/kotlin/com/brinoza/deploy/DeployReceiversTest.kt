/*
 * Exercises the deploy receivers over real HTTP. The example's Netty host is started on a free
 * port before all tests and stopped after them, and DeployClient signs its requests with the
 * shared SECRET. The tests cover status reads, refused uploads, site swaps, nonce replay, and
 * requests signed by hand through signed. BundleDeployer and JarUpdater are also driven directly
 * with injected restart and health functions. The last test runs the example in a child JVM and
 * checks its output, the systemctl log and the version files.
 */
package com.brinoza.deploy

import com.brinoza.burrow.freePort
import com.brinoza.deploy.client.ApiResult
import com.brinoza.deploy.client.DeployClient
import com.brinoza.deploy.example.MAIN_CLASS
import com.brinoza.deploy.example.SECRET
import com.brinoza.deploy.example.jarOf
import com.brinoza.deploy.example.startDeployHost
import com.brinoza.deploy.example.zipOf
import com.brinoza.deploy.receiver.BundleDeployer
import com.brinoza.deploy.receiver.JarUpdater
import com.brinoza.deploy.signing.RequestSigner
import com.brinoza.deploy.wire.ApplyAck
import com.brinoza.deploy.wire.DeployStatus
import io.ktor.server.engine.EmbeddedServer
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

/**
 * The receivers reached over HTTP by [DeployClient] on a real Netty host (the example's). An accepted
 * jar exits the JVM and the app receiver shells out to `systemctl`, so those two run in a child JVM
 * (the example itself) with `stubs/` first on its PATH.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeployReceiversTest {
    /**
     * Shared by all tests through PER_CLASS, so files such as sites/docs persist between them;
     * stop deletes it.
     */
    private val work = createTempDirectory("deploy-test").toFile()
    private val port = freePort()
    private val base = "http://127.0.0.1:$port"
    private val client = DeployClient(base, SECRET)
    /**
     * Set in start, before any test runs.
     */
    private lateinit var server: EmbeddedServer<*, *>

    @BeforeAll fun start() { server = startDeployHost(work, port) }

    /**
     * stop(0, 0) shuts the host down with no grace period or timeout.
     */
    @AfterAll fun stop() { server.stop(0, 0); work.deleteRecursively() }

    @Test
    fun `jar receiver reports its status and refuses bad uploads before acking`() {
        // Before anything has been deployed, the status carries a null version.
        assertEquals(ApiResult.Ok(DeployStatus("example-service", null)), client.getDeploymentStatus())
        // A request signed with the wrong secret is refused with 401 before the upload itself is
        // looked at.
        assertEquals(ApiResult.Err(401, "Invalid signature"),
            DeployClient(base, "wrong-secret").applyDeployment(jarOf(MAIN_CLASS, "2"), "2"))
        assertEquals(ApiResult.Err(400, "Uploaded file is not a jar"), client.applyDeployment("hello".toByteArray(), "2"))
        // A real jar whose manifest names another main class is still refused with 400.
        assertEquals(400, (client.applyDeployment(jarOf("other.MainKt", "2"), "2") as ApiResult.Err).status)
        // The signature covers the hash of a different body than the one sent, so it checks out
        // but the body hash check answers 400.
        val mismatch = signed("/v1/deployment/apply", jarOf(MAIN_CLASS, "2"), signedHash = RequestSigner.sha256Hex(ByteArray(1)))
        assertEquals(400, mismatch.statusCode())
        assertTrue("Body hash mismatch" in mismatch.body())
        // None of the refused uploads wrote a version file.
        assertFalse(File(work, "data/current-version").exists())
    }

    @Test
    fun `site receiver swaps a bundle in and refuses one without index html`() {
        assertEquals(ApiResult.Ok(DeployStatus("docs", null)), client.getSiteStatus("docs"))
        // A bundle with index.html is served at once, and the receiver acknowledges it with the
        // version.
        assertEquals(ApiResult.Ok(ApplyAck("Serving version v1", "v1")),
            client.applySite("docs", zipOf("index.html" to "<h1>v1</h1>"), "v1"))
        // A bundle without index.html answers 400, and the status and files on disk stay at v1.
        assertEquals(400, (client.applySite("docs", zipOf("other.html" to "x"), "v2") as ApiResult.Err).status)
        assertEquals(ApiResult.Ok(DeployStatus("docs", "v1")), client.getSiteStatus("docs"))
        assertEquals("<h1>v1</h1>", File(work, "sites/docs/index.html").readText())
        // A site that was never deployed answers 404.
        assertEquals(404, (client.getSiteStatus("nope") as ApiResult.Err).status)
    }

    @Test
    fun `a replayed nonce is refused`() {
        val nonce = RequestSigner.generateNonce()
        // The same nonce twice: the first request answers 200, and the second answers 401 even
        // though its signature is valid.
        assertEquals(200, signed("/v1/app/web/status", null, nonce).statusCode())
        val replay = signed("/v1/app/web/status", null, nonce)
        assertEquals(401, replay.statusCode())
        assertTrue("Replay detected" in replay.body())
    }

    @Test
    fun `app deployer rolls back to the previous build when the new one stays unhealthy`() {
        var healthy = true
        val dir = File(work, "rollback/app")
        // Restart always succeeds and health reads the healthy flag, so the flag alone decides the
        // outcome; the 300 ms health timeout keeps the failure quick.
        val deployer = BundleDeployer("app", dir, File(work, "rollback/app.version"), "app.service", "unused",
            healthTimeoutMillis = 300, restartAction = { true }, healthCheck = { healthy })
        deployer.applyBundle(zipOf("server.js" to "v1"), "v1")
        // With health false, the v2 apply throws IllegalStateException. v1 is then back in place
        // with its version, and v2 is kept in app.failed.
        healthy = false
        assertThrows<IllegalStateException> { deployer.applyBundle(zipOf("server.js" to "v2"), "v2") }
        assertEquals("v1", File(dir, "server.js").readText())
        assertEquals("v1", deployer.readVersion())
        assertEquals("v2", File(work, "rollback/app.failed/server.js").readText())
    }

    @Test
    fun `a jar apply whose staged write fails keeps the live jar, not an older backup`() {
        // A live jar holding v2, an older backup holding v1, and a directory where the staged .new
        // file would go, so writing the staged jar fails.
        val dir = File(work, "jar-fail").apply { mkdirs() }
        val jar = File(dir, "service.jar").apply { writeText("v2") }
        File(dir, "service.jar.backup").writeText("v1")
        File(dir, "service.jar.new").mkdirs()
        JarUpdater(jar.path, File(dir, "current-version").path, MAIN_CLASS, handover = { false })
            .apply(jarOf(MAIN_CLASS, "3"), "3")
        // The live jar still holds v2, so the failed write did not put the v1 backup over it.
        assertEquals("v2", jar.readText())
    }

    @Test
    fun `example pushes an app, a site and a jar and the host exits onto the new jar`() {
        val dir = File(work, "example").apply { mkdirs() }
        val log = File(dir, "systemctl.log")
        // Same java binary and classpath as this JVM, running the example's main with the work
        // directory as its argument.
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "com.brinoza.deploy.example.DeployExampleKt", dir.path,
        ).redirectErrorStream(true).apply {
            // The stubs directory comes first on PATH so the systemctl command resolves to the
            // stub, which logs its arguments to SYSTEMCTL_LOG.
            environment()["PATH"] = File("stubs").absolutePath + File.pathSeparator + System.getenv("PATH")
            environment()["SYSTEMCTL_LOG"] = log.path
        }.start()
        // The whole output is read before waitFor, so the child can't stall on a full pipe; it
        // also serves as the failure message below.
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        assertEquals(0, process.exitValue(), output)
        assertTrue("apply:  Ok(value=ApplyAck(message=Running version 1.0.0" in output, output)
        // The app receiver ran reset-failed and then restart on web.service, in that order.
        assertEquals(listOf("reset-failed web.service", "restart web.service"), log.readLines())
        assertEquals("1.0.0", File(dir, "data/app-web.version").readText())
        assertEquals("2024.06", File(dir, "data/site-docs.version").readText())
        // The host took the 2.0.0 jar and kept a backup of the one it replaced.
        assertEquals("2.0.0", File(dir, "data/current-version").readText())
        assertTrue(File(dir, "service.jar.backup").exists())
    }

    /** A request signed by hand, so the nonce and the signed body hash can be chosen; a body makes it an apply. */
    private fun signed(
        path: String,
        body: ByteArray?,
        nonce: String = RequestSigner.generateNonce(),
        signedHash: String = RequestSigner.sha256Hex(body ?: ByteArray(0)),
    ): HttpResponse<String> {
        val timestamp = System.currentTimeMillis()
        // Apply requests sign the deploy version header, while status reads sign no headers; the
        // header is still sent on both.
        val headers = if (body == null) emptyMap() else mapOf("X-Ratel-Deploy-Version" to "9")
        val method = if (body == null) "GET" else "POST"
        val request = HttpRequest.newBuilder(URI.create(base + path))
            .header("X-Ratel-Deploy-Timestamp", timestamp.toString())
            .header("X-Ratel-Deploy-Nonce", nonce)
            .header("X-Ratel-Deploy-Signature",
                RequestSigner.computeSignature(SECRET, method, path, timestamp, nonce, signedHash, headers))
            .header("X-Ratel-Deploy-Body-Sha256", signedHash)
            .header("X-Ratel-Deploy-Version", "9")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofByteArray(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        // A new JDK client for each request, separate from DeployClient.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
    }
}
