/*
 * Tests the update routes of a TestBurrow against a local release server that serves signed 1.0.0
 * and 1.1.0 jars with notes from a temporary directory. Each burrow records itself as running
 * 1.0.0 from a managed jar and, by default, trusts the public half of the release key. An apply
 * checks the signature, the version and the checksum, then stages the newer jar next to the
 * running one as jarPath.new, with a .version file. The BURROW_SUPERVISED system property gates
 * applying, and cleanUp clears it, stops the server and deletes the directory after every test.
 */
package com.brinoza.burrow.update

import com.brinoza.burrow.TestBurrow
import com.brinoza.burrow.audit
import com.brinoza.burrow.str
import com.brinoza.burrow.waitFor
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.readUTF8Line
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import stubs.release.publicKeyOf
import stubs.release.startReleaseServer

class UpdateRoutesTest {
    /**
     * Holds the release files for the server and is deleted in cleanUp.
     */
    private val work = createTempDirectory("burrow-releases").toFile()
    /**
     * A new random signing key for each test instance. burrow trusts its public key unless a test
     * passes another one.
     */
    private val releaseKey = ByteArray(32).also(SecureRandom()::nextBytes)
    /**
     * The release files are written while the instance is built, before server starts on the next
     * field, so the server has them from the first request.
     */
    private val releases = File(work, "ratel-burrow").apply {
        mkdirs()
        File(this, "1.0.0.jar").writeBytes(burrowJar("1.0.0"))
        File(this, "1.0.0.notes").writeText("First release.")
        File(this, "1.1.0.jar").writeBytes(burrowJar("1.1.0"))
        File(this, "1.1.0.notes").writeText("Faster restores.")
    }
    private val server = startReleaseServer(work, releaseKey)

    @AfterTest
    fun cleanUp() {
        // Cleared so a supervised flag set in one test can't carry over into the next.
        System.clearProperty("BURROW_SUPERVISED")
        server.stop()
        work.deleteRecursively()
    }

    /** A burrow on 1.0.0, running from a managed jar, that updates from the stand-in and trusts [trusted]. */
    private fun burrow(name: String, trusted: ByteArray = publicKeyOf(releaseKey), env: Map<String, String> = emptyMap()) =
        TestBurrow(
            name,
            env = mapOf(
                "BURROW_RELEASE_URL" to server.url,
                "BURROW_UPDATE_PUBLIC_KEY" to Base64.getEncoder().encodeToString(trusted),
            ) + env,
        ).apply {
            // Records the install as 1.0.0 and writes a jar marked "running" at the configured jar
            // path, so a staged update has a running jar to sit beside.
            File(dataDir, "current-version").writeText("1.0.0")
            File(config.jarPath).writeBytes(burrowJar("running"))
        }

    /**
     * Sends a fixed client IP header, which the audit rows later show as the source IP.
     */
    private suspend fun HttpClient.applyUpdate(): HttpResponse = post("/update/apply") { header("CF-Connecting-IP", "203.0.113.9") }

    /**
     * Reads the event stream until a frame of [type] comes. Ktor's test host ends a stream after its
     * first write (the buffered frames it replays), so this connects again until the frame is there.
     */
    private suspend fun HttpClient.awaitEvent(type: String) = withTimeout(15_000) {
        // execute yields true once a line containing the type is read, and false when the stream
        // ends first; then the loop waits 100 ms and connects again. withTimeout fails the test
        // after 15 s.
        while (!prepareGet("/v1/events").execute { response ->
                val channel = response.bodyAsChannel()
                var line = channel.readUTF8Line()
                while (line != null && !line.contains(type)) line = channel.readUTF8Line()
                line != null
            }
        ) delay(100)
    }

    @Test
    fun `notes, status with an audited check, and apply stages the signed newer jar for the launcher`() = burrow("update").use { b ->
        b.test { client ->
            val notes = client.get("/update/notes").body<JsonObject>()
            assertEquals("1.0.0" to "First release.", notes.str("version") to notes.str("releaseNotes"))
            // The status call carries the client IP header; the check it makes is audited as
            // update.check with that IP, as the rows at the end show.
            val status = client.get("/update/status?manual=1") { header("CF-Connecting-IP", "203.0.113.9") }.body<JsonObject>()
            assertEquals(
                listOf("1.0.0", "1.1.0", "true", "true", "Faster restores."),
                listOf("current", "latest", "updateAvailable", "checked", "releaseNotes").map { status.str(it) },
            )

            // Without this property the apply answers 409, as the refusal test shows.
            System.setProperty("BURROW_SUPERVISED", "true")
            val applied = client.applyUpdate()
            assertEquals(HttpStatusCode.OK, applied.status)
            assertEquals("1.1.0", applied.body<JsonObject>().str("version"))
            val staged = File("${b.config.jarPath}.new")
            // The test polls for the version file instead of expecting it as soon as the response
            // arrives.
            waitFor { File("$staged.version").isFile }
            assertEquals("1.1.0", File("$staged.version").readText())
            // The staged bytes must equal the published 1.1.0 jar.
            assertContentEquals(File(releases, "1.1.0.jar").readBytes(), staged.readBytes())

            // The apply row is expected before the row of the check that came earlier.
            val rows = client.audit("update.apply", "update.check")
            assertEquals(
                listOf("update.apply|1.1.0|owner|203.0.113.9", "update.check|updates|owner|203.0.113.9"),
                rows.map { row -> listOf("action", "targetName", "actorName", "sourceIp").joinToString("|") { row.str(it) } },
            )
        }
    }

    @Test
    fun `apply refuses an unmanaged jar, a foreign signature, a version not newer and an altered jar`() {
        // A trusted key that didn't sign the releases makes the signature check fail, and the
        // apply answers 502.
        burrow("update_foreign", trusted = publicKeyOf(ByteArray(32).also(SecureRandom()::nextBytes))).use { b ->
            b.test { client ->
                System.setProperty("BURROW_SUPERVISED", "true")
                assertEquals(HttpStatusCode.BadGateway, client.applyUpdate().status)
            }
        }
        burrow("update_refused").use { b ->
            b.test { client ->
                System.clearProperty("BURROW_SUPERVISED")
                assertEquals(HttpStatusCode.Conflict, client.applyUpdate().status, "not a managed jar")
                System.setProperty("BURROW_SUPERVISED", "true")
                // Recording the install as 1.1.0 leaves the latest release not newer, so 409; the
                // next line restores 1.0.0 for the checksum case.
                File(b.dataDir, "current-version").writeText("1.1.0")
                assertEquals(HttpStatusCode.Conflict, client.applyUpdate().status, "not newer")
                File(b.dataDir, "current-version").writeText("1.0.0")
                // 1.1.0 was published (signed) above; its jar changes afterwards.
                File(releases, "1.1.0.jar").writeBytes(burrowJar("tampered"))
                // The changed bytes no longer match the signed checksum, so the apply answers 502
                // and no .new jar is left behind.
                assertEquals(HttpStatusCode.BadGateway, client.applyUpdate().status, "checksum mismatch")
                assertFalse(File("${b.config.jarPath}.new").exists())
            }
        }
    }

    @Test
    fun `a newer release raises update-available on the event stream and auto-update stages it`() =
        burrow("update_auto", env = mapOf("BURROW_UPDATE_POLL_INTERVAL_MS" to "200")).use { b ->
            b.test { client ->
                // Application.run starts these two when auto-update is on.
                b.services.autoUpdateScheduler.start()
                b.services.autoUpdateWatcher.start()
                // The stream must show update.available first, and then the staged version file
                // must appear and name 1.1.0.
                client.awaitEvent("update.available")
                waitFor { File("${b.config.jarPath}.new.version").isFile }
                assertEquals("1.1.0", File("${b.config.jarPath}.new.version").readText())
            }
        }
}

/**
 * The main class named in every test jar's manifest.
 */
internal const val MAIN_CLASS = "com.brinoza.burrow.ApplicationKt"

/** A jar whose manifest names Burrow's main class, with [marker] inside so versions differ. */
internal fun burrowJar(marker: String): ByteArray = ByteArrayOutputStream().also { out ->
    val manifest = Manifest().apply {
        mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
        mainAttributes[Attributes.Name.MAIN_CLASS] = MAIN_CLASS
    }
    // use closes the jar stream before toByteArray reads the buffer, so the zip's central
    // directory is written. The marker.txt entry makes jars with different markers differ in bytes
    // and checksum.
    JarOutputStream(out, manifest).use { jar ->
        jar.putNextEntry(java.util.zip.ZipEntry("marker.txt"))
        jar.write(marker.toByteArray())
        jar.closeEntry()
    }
}.toByteArray()
