package com.brinoza.deploy.example

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import com.brinoza.burrow.freePort
import com.brinoza.deploy.client.DeployClient
import com.brinoza.deploy.receiver.AppReceiverConfig
import com.brinoza.deploy.receiver.AppTarget
import com.brinoza.deploy.receiver.DeployReceiverConfig
import com.brinoza.deploy.receiver.SiteReceiverConfig
import com.brinoza.deploy.receiver.SiteTarget
import com.brinoza.deploy.receiver.install
import com.brinoza.deploy.receiver.installSiteRoutes
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createTempDirectory
import org.slf4j.LoggerFactory

/*
 * The deploy library's example: one host mounts the jar, app and site receivers, and DeployClient
 * pushes an app bundle, a site and finally a jar to it. The jar receiver swaps the jar and exits the
 * process, as it does under a supervisor that restarts it.
 *
 *     PATH=$PWD/stubs:$PATH mvn -q -B test-compile exec:java \
 *         -Dexec.mainClass=com.brinoza.deploy.example.DeployExampleKt -Dexec.classpathScope=test
 *
 * An optional first argument names the working directory (default: a new temp directory).
 */

const val SECRET = "example-shared-secret"
const val MAIN_CLASS = "com.example.service.MainKt"

/** Starts a host on 127.0.0.1:[port] that mounts the three receivers and answers `GET /health` with 200. */
fun startDeployHost(work: File, port: Int): EmbeddedServer<*, *> {
    val dataDir = File(work, "data").path
    return embeddedServer(Netty, port = port, host = "127.0.0.1") {
        install(ContentNegotiation) { json() }
        routing { get("/health") { call.respondText("ok") } }
        install(this, DeployReceiverConfig(
            service = "example-service",
            hmacSecret = SECRET,
            runningJarPath = File(work, "service.jar").path,
            dataDir = dataDir,
            expectedMainClass = MAIN_CLASS,
        ))
        install(this, AppReceiverConfig(
            hmacSecret = SECRET,
            apps = listOf(AppTarget("web", File(work, "apps/web"), "web.service", "http://127.0.0.1:$port/health")),
            dataDir = dataDir,
        ))
        installSiteRoutes(SiteReceiverConfig(SECRET, listOf(SiteTarget("docs", File(work, "sites/docs"))), dataDir))
    }.start(wait = false)
}

/** A zip holding the given files (name to text). */
fun zipOf(vararg files: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip ->
        for ((name, text) in files) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
    }
}.toByteArray()

/** A small valid jar whose manifest names [mainClass]. */
fun jarOf(mainClass: String, marker: String): ByteArray = ByteArrayOutputStream().also { out ->
    val manifest = Manifest().apply {
        mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
        mainAttributes[Attributes.Name.MAIN_CLASS] = mainClass
    }
    JarOutputStream(out, manifest).use { jar ->
        jar.putNextEntry(ZipEntry("version.txt"))
        jar.write(marker.toByteArray())
        jar.closeEntry()
    }
}.toByteArray()

fun main(args: Array<String>) {
    (LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger).level = Level.INFO
    val work = args.firstOrNull()?.let(::File) ?: createTempDirectory("deploy-example").toFile()
    File(work, "service.jar").apply { parentFile.mkdirs() }.writeBytes(jarOf(MAIN_CLASS, "1.0.0"))
    val port = freePort()
    startDeployHost(work, port)
    val client = DeployClient("http://127.0.0.1:$port", SECRET)
    println("== host on 127.0.0.1:$port, working in $work")
    println("   systemctl is ${ProcessBuilder("sh", "-c", "command -v systemctl").start().inputStream.reader().readText().trim()}")

    val systemctlLog = File(System.getenv("SYSTEMCTL_LOG") ?: "/tmp/systemctl-stub.log")
    val seenCalls = systemctlLog.takeIf { it.exists() }?.readLines()?.size ?: 0

    println("== app 'web'")
    println("   status: ${client.getAppStatus("web")}")
    println("   apply:  ${client.applyApp("web", zipOf("server.js" to "console.log('web 1.0.0')"), "1.0.0")}")
    println("   status: ${client.getAppStatus("web")}")
    println("   files:  ${File(work, "apps/web").list()?.sorted()}")
    println("   systemctl calls: ${systemctlLog.takeIf { it.exists() }?.readLines()?.drop(seenCalls)}")

    println("== site 'docs'")
    println("   status: ${client.getSiteStatus("docs")}")
    println("   apply:  ${client.applySite("docs", zipOf("index.html" to "<h1>docs</h1>", "css/site.css" to "h1{}"), "2024.06")}")
    println("   status: ${client.getSiteStatus("docs")}")
    println("   files:  ${File(work, "sites/docs").walkTopDown().filter { it.isFile }.map { it.relativeTo(File(work, "sites/docs")).path }.sorted().toList()}")

    println("== jar 'example-service'")
    println("   status: ${client.getDeploymentStatus()}")
    Runtime.getRuntime().addShutdownHook(Thread {
        println("== host exiting after the jar swap: current-version=${File(work, "data/current-version").readText()}, " +
            "backup kept=${File(work, "service.jar.backup").exists()}")
    })
    println("   apply:  ${client.applyDeployment(jarOf(MAIN_CLASS, "2.0.0"), "2.0.0")}")
    // The receiver swaps the jar about a second after its ack and exits the process.
    Thread.sleep(15_000)
    println("== the host did not exit")
}
