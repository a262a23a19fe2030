/*
 * Stand-in for the release server the Burrow updates from (`UpdateClient`, `SignatureVerifier`).
 *
 * Serves the releases in a folder, one sub-folder per service: `<folder>/<service>/<version>.jar`, with
 * optional release notes in `<version>.notes` (plain text). A release's manifest is made and signed
 * the first time the release is seen (its publication), so a jar changed afterwards no longer matches
 * its checksum. The signature is Ed25519 over `SignatureVerifier.signedBytes`, made with the private key
 * the server is given (base64 of the raw 32-byte seed); without a key the manifests are unsigned.
 *
 *   GET /v1/pull/{service}/latest[?platform=…]    the newest version's manifest (LatestRelease), 404 if none
 *   GET /v1/pull/{service}/notes/{version}         {service, version, releaseNotes}, 404 if no such release
 *   GET /v1/pull/{service}/download/{version}      the jar, 404 if no such release
 *
 * One command (prints the public key to give the Burrow as `BURROW_UPDATE_PUBLIC_KEY`, and the server
 * address for `BURROW_RELEASE_URL`):
 *
 *     mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.release.ReleaseServerKt \
 *         -Dexec.args="8090 /path/to/releases $(head -c32 /dev/urandom | base64)"
 */
package stubs.release

import com.brinoza.burrow.update.LatestRelease
import com.brinoza.burrow.update.SignatureVerifier
import com.brinoza.deploy.signing.RequestSigner
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.File
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** A running release server; [url] is its base address. */
class ReleaseServer(val url: String, private val server: EmbeddedServer<*, *>) {
    fun stop() = server.stop(100, 1000)
}

/** The raw 32-byte public key of the Ed25519 [privateKey] seed. */
fun publicKeyOf(privateKey: ByteArray): ByteArray = Ed25519PrivateKeyParameters(privateKey).generatePublicKey().encoded

/** Starts the release server on 127.0.0.1:[port] (0 picks a free port) for the releases in [folder]. */
fun startReleaseServer(folder: File, privateKey: ByteArray?, port: Int = 0): ReleaseServer {
    val published = ConcurrentHashMap<File, LatestRelease>()

    fun manifest(jar: File): LatestRelease = published.computeIfAbsent(jar) {
        val unsigned = LatestRelease(
            service = jar.parentFile.name,
            version = jar.name.removeSuffix(".jar"),
            checksum = RequestSigner.sha256Hex(jar.readBytes()),
            size = jar.length(),
            releaseNotes = File(jar.parentFile, jar.name.removeSuffix(".jar") + ".notes").takeIf { it.exists() }?.readText(),
        )
        if (privateKey == null) unsigned else unsigned.copy(signature = sign(privateKey, SignatureVerifier.signedBytes(unsigned)))
    }

    fun jarOf(service: String?, version: String?): File? =
        File(File(folder, service ?: return null), "${version ?: return null}.jar").takeIf { it.isFile }

    val server = embeddedServer(Netty, port = port, host = "127.0.0.1") {
        routing {
            get("/v1/pull/{service}/latest") {
                val jars = File(folder, call.parameters["service"]!!).listFiles { f -> f.name.endsWith(".jar") }.orEmpty()
                val newest = jars.maxWithOrNull(compareBy(versionOrder) { it.name.removeSuffix(".jar") })
                    ?: return@get call.respond(HttpStatusCode.NotFound)
                call.respondText(Json.encodeToString(manifest(newest)), ContentType.Application.Json)
            }
            get("/v1/pull/{service}/notes/{version}") {
                val jar = jarOf(call.parameters["service"], call.parameters["version"])
                    ?: return@get call.respond(HttpStatusCode.NotFound)
                val release = manifest(jar)
                val body = buildJsonObject {
                    put("service", release.service)
                    put("version", release.version)
                    put("releaseNotes", release.releaseNotes)
                }
                call.respondText(body.toString(), ContentType.Application.Json)
            }
            get("/v1/pull/{service}/download/{version}") {
                val jar = jarOf(call.parameters["service"], call.parameters["version"])
                    ?: return@get call.respond(HttpStatusCode.NotFound)
                call.respondBytes(jar.readBytes(), ContentType.Application.OctetStream)
            }
        }
    }.start(wait = false)
    val actualPort = runBlocking { server.engine.resolvedConnectors().first().port }
    return ReleaseServer("http://127.0.0.1:$actualPort", server)
}

private fun sign(privateKey: ByteArray, message: ByteArray): String {
    val signer = Ed25519Signer()
    signer.init(true, Ed25519PrivateKeyParameters(privateKey))
    signer.update(message, 0, message.size)
    return Base64.getEncoder().encodeToString(signer.generateSignature())
}

/** MAJOR.MINOR.PATCH numerically, then a plain release above its pre-releases. */
private val versionOrder = Comparator<String> { a, b ->
    fun key(v: String) = v.substringBefore('-').split('.').map { it.toIntOrNull() ?: -1 }
    val (ka, kb) = key(a) to key(b)
    (0 until maxOf(ka.size, kb.size)).map { (ka.getOrNull(it) ?: 0).compareTo(kb.getOrNull(it) ?: 0) }
        .firstOrNull { it != 0 } ?: compareValues(!a.contains('-'), !b.contains('-'))
}

/** `main(port, folder, [privateKeyBase64])`: serves [folder] until stopped. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8090
    val folder = File(args.getOrNull(1) ?: "releases")
    val key = args.getOrNull(2)?.let { Base64.getDecoder().decode(it.trim()) }
    val server = startReleaseServer(folder, key, port)
    println("BURROW_RELEASE_URL=${server.url} (serving ${folder.absolutePath})")
    println(key?.let { "BURROW_UPDATE_PUBLIC_KEY=" + Base64.getEncoder().encodeToString(publicKeyOf(it)) } ?: "manifests are unsigned")
    Thread.currentThread().join()
}
