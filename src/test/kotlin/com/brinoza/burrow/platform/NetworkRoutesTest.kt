/*
 * Tests the network settings routes over HTTP against fresh TestBurrows. Most start with
 * BURROW_TLS=true, so the burrow serves its own certificate from its data directory. The tests
 * change the custom domain, upload a PKCS12 file, regenerate a self-signed certificate and start
 * ACME issuance. They then compare the GET /v1/network view with what TlsCertificate reads from
 * disk. A changed certificate is stored at once but reported as restartPending, so the view's
 * fingerprint stays that of the certificate in service. A burrow on plain HTTP refuses the
 * certificate and restart actions.
 */
package com.brinoza.burrow.platform

import com.brinoza.burrow.TestBurrow
import com.brinoza.burrow.audit
import com.brinoza.burrow.send
import com.brinoza.burrow.str
import com.brinoza.burrow.platform.tls.TlsCertificate
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.nio.file.Files
import java.security.KeyStore
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class NetworkRoutesTest {
    /** A burrow terminating TLS itself, as `BURROW_TLS=true` starts it. */
    private fun tlsBurrow(name: String, env: Map<String, String> = emptyMap()) = TestBurrow(name, env = mapOf("BURROW_TLS" to "true") + env)

    /**
     * Fetches the network view as a JSON object; str reads single fields from it.
     */
    private suspend fun HttpClient.network() = send(HttpMethod.Get, "/v1/network").body<JsonObject>()

    /**
     * Reads the "error" message of a refusal body.
     */
    private suspend fun HttpResponse.error() = body<JsonObject>().str("error")

    @Test
    fun `the network view shows the stored certificate, a new domain regenerates it and waits for a restart`() = tlsBurrow("net_domain").use { b ->
        b.test { c ->
            val plain = createClient { followRedirects = false }.send(HttpMethod.Get, "/v1/network?x=1")
            assertEquals(HttpStatusCode.MovedPermanently to "https://localhost/v1/network?x=1", plain.status to plain.headers["Location"])
            val before = c.network()
            // A fresh TLS burrow uses a self-signed certificate, has no restart pending, cannot
            // restart itself and has no plain HTTP port set.
            assertEquals(listOf("true", "self-signed", "false", "false", "false"),
                listOf("tlsEnabled", "certSource", "restartPending", "canRestart", "httpConfigured").map { before.str(it) })
            // The view's fingerprint is that of the certificate stored under the data directory.
            assertEquals(TlsCertificate.fingerprintOf(b.dataDir.path), before.str("fingerprint"))

            // The underscore makes the domain invalid, so it is refused with the message shown.
            val bad = c.send(HttpMethod.Put, "/v1/network", """{"customDomain":"vault_example.com"}""")
            assertEquals(HttpStatusCode.BadRequest to "Enter a valid domain name (e.g. vault.example.com).", bad.status to bad.error())
            // The domain is trimmed and lower-cased before storing, and the response asks for a
            // restart.
            val changed = c.send(HttpMethod.Put, "/v1/network", """{"customDomain":"  Vault.Example.COM "}""", OWNER_IP)
            assertEquals("""{"restartRequired":true}""", changed.body<JsonObject>().toString())

            val after = c.network()
            // The view keeps the old fingerprint, the one in service until a restart. The
            // advertised URL combines the new domain with the configured port.
            assertEquals(listOf("vault.example.com", "true", before.str("fingerprint"), "https://vault.example.com:${b.config.port()}"),
                listOf("customDomain", "restartPending", "fingerprint", "advertisedUrl").map { after.str(it) })
            // The stored certificate has already been regenerated for the new domain.
            assertEquals("vault.example.com", TlsCertificate.forDeployment(b.dataDir.path, null, null)!!.subject())
            // One network.change row records the owner and OWNER_IP.
            val row = c.audit("network.change").single()
            assertEquals(listOf("owner", "network", OWNER_IP), listOf(row.str("actorName"), row.str("targetName"), row.str("sourceIp")))
        }
    }

    @Test
    fun `an uploaded PKCS12 or a new self-signed certificate replaces the stored one`() = tlsBurrow("net_cert").use { b ->
        val source = TlsCertificate.selfSigned(Files.createTempDirectory("upload").toString(), "upload.example", null)
        val upload = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("mine", source.keyStore().getKey(source.keyAlias(), source.password()), "right".toCharArray(),
                source.keyStore().getCertificateChain(source.keyAlias()))
        }
        // The keystore's serialized bytes, Base64-encoded as the upload body expects.
        val pkcs12 = Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { upload.store(it, "right".toCharArray()) }.toByteArray())
        b.test { c ->
            val original = c.network().str("fingerprint")
            // Each body is refused with its own message: a wrong password, text that is not
            // Base64, Base64 that is not PKCS12, and a file of 512 KiB plus one byte.
            for ((body, error) in listOf(
                """{"pkcs12Base64":"$pkcs12","password":"wrong"}""" to "The certificate password is wrong.",
                """{"pkcs12Base64":"not base64!","password":"right"}""" to "The certificate file couldn't be decoded.",
                """{"pkcs12Base64":"${Base64.getEncoder().encodeToString("not a certificate".toByteArray())}","password":"right"}""" to
                    "The file isn't a valid PKCS12 certificate.",
                """{"pkcs12Base64":"${Base64.getEncoder().encodeToString(ByteArray(512 * 1024 + 1))}","password":"right"}""" to
                    "The certificate file is empty or too large.",
            )) {
                val refused = c.send(HttpMethod.Post, "/v1/network/certificate", body)
                assertEquals(HttpStatusCode.BadRequest to error, refused.status to refused.error())
            }
            // None of the refusals touched the stored certificate.
            assertEquals(original, TlsCertificate.fingerprintOf(b.dataDir.path))

            // A good upload returns the uploaded certificate's fingerprint.
            val uploaded = c.send(HttpMethod.Post, "/v1/network/certificate", """{"pkcs12Base64":"$pkcs12","password":"right"}""").body<JsonObject>()
            assertEquals(source.fingerprint(), uploaded.str("fingerprint"))
            // The mode becomes manual and a restart is pending, while the view still shows the
            // certificate in service.
            assertEquals(listOf("manual", "true", original), c.network().let { v -> listOf("certMode", "restartPending", "fingerprint").map { v.str(it) } })

            // Regeneration writes a new self-signed certificate straight to disk, different from
            // the uploaded one, and the mode returns to self_signed.
            val regenerated = c.send(HttpMethod.Post, "/v1/network/certificate/self-signed").body<JsonObject>().str("fingerprint")
            assertEquals(regenerated, TlsCertificate.fingerprintOf(b.dataDir.path))
            assertNotEquals(source.fingerprint(), regenerated)
            assertEquals("self_signed", c.network().str("certMode"))
            // The upload and the regeneration are each audited once as tls.replace by the owner.
            // The refused uploads left no row.
            assertEquals(listOf("owner", "owner"), c.audit("tls.replace").map { it.str("actorName") })
        }
    }

    @Test
    fun `ACME issuance needs the plain HTTP port, a domain and an email, then runs in the background`() {
        // Binds a free port and closes it at once, so an ACME directory on that port finds nothing
        // listening.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Without BURROW_HTTP_PORT, issuance is refused with 409.
        tlsBurrow("net_acme_noport").use { b ->
            b.test { c ->
                val refused = c.send(HttpMethod.Post, "/v1/network/certificate/acme", """{"email":"owner@example.test"}""")
                assertEquals(HttpStatusCode.Conflict, refused.status)
                assertEquals(true, refused.error().startsWith("Set BURROW_HTTP_PORT"))
            }
        }
        val env = mapOf("BURROW_HTTP_PORT" to "8080", "BURROW_ACME_DIRECTORY" to "https://127.0.0.1:$closedPort/dir")
        tlsBurrow("net_acme", env).use { b ->
            b.test { c ->
                val acme = "/v1/network/certificate/acme"
                // With the port set, issuance still needs a custom domain first.
                assertEquals(true, c.send(HttpMethod.Post, acme, """{"email":"owner@example.test"}""").error().startsWith("Set a custom domain first"))
                c.send(HttpMethod.Put, "/v1/network", """{"customDomain":"vault.example.com"}""")
                // An email without a valid form returns 400. A valid one is accepted with 202 and
                // runs in the background.
                assertEquals(HttpStatusCode.BadRequest, c.send(HttpMethod.Post, acme, """{"email":"nobody"}""").status)
                assertEquals(HttpStatusCode.Accepted, c.send(HttpMethod.Post, acme, """{"email":"owner@example.test"}""").status)

                // The ACME server is unreachable here: the background issuance ends as failed, nothing replaced.
                var view = c.network()
                // Polls up to 100 times, 100 ms apart (about 10 s in all), while the state is
                // still idle or issuing.
                repeat(100) { if (view.getValue("acme").jsonObject.str("state") in setOf("idle", "issuing")) { delay(100); view = c.network() } }
                // The mode and email are stored even though issuance fails.
                assertEquals(listOf("acme", "owner@example.test", "true"), listOf("certMode", "acmeEmail", "httpConfigured").map { view.str(it) })
                assertEquals("failed", view.getValue("acme").jsonObject.str("state"))
                // A failed issuance replaces nothing, so there is no tls.replace audit row.
                assertEquals(0, c.audit("tls.replace").size)
            }
        }
    }

    @Test
    fun `a burrow serving plain HTTP has no certificate to manage, and one not supervised can't restart itself`() = TestBurrow("net_plain").use { b ->
        b.test { c ->
            assertEquals("false" to "none", c.network().let { it.str("tlsEnabled") to it.str("certSource") })
            for (path in listOf("/v1/network/certificate/self-signed", "/v1/network/certificate/acme")) {
                assertEquals(HttpStatusCode.Conflict, c.send(HttpMethod.Post, path, """{"email":"owner@example.test"}""").status, path)
            }
            // Restart returns 409 outside a process manager, and the refusal leaves no
            // burrow.restart audit row.
            val restart = c.send(HttpMethod.Post, "/v1/network/restart")
            assertEquals(HttpStatusCode.Conflict, restart.status)
            assertEquals(true, restart.error().contains("isn't running under a process manager"))
            assertEquals(0, c.audit("burrow.restart").size)
        }
    }

    private companion object {
        const val OWNER_IP = "203.0.113.8"
    }
}
