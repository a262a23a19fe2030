package com.brinoza.burrow.platform.tls

import com.brinoza.burrow.platform.acme.AcmeCertificateIssuer
import com.brinoza.burrow.platform.acme.ChallengeStore
import com.sun.net.httpserver.HttpServer
import io.ktor.server.engine.EngineSSLConnectorBuilder
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.io.TempDir

class AcmeCertificateTest {

  @TempDir
  lateinit var root: File

  @Test
  fun `a self-signed certificate is stored, loaded again at the next start and served over TLS`() {
    val dir = tempDir()
    val cert = AcmeCertificate.forDeployment(dir, "burrow.example", "127.0.0.1")!!
    assertTrue(cert.isSelfSigned())
    assertEquals("burrow.example", cert.subject())
    // A restart loads the stored certificate rather than making another.
    val restarted = AcmeCertificate.forDeployment(dir, "other.example", null)!!
    assertEquals(cert.fingerprint(), restarted.fingerprint())
    assertEquals(cert.fingerprint(), servedFingerprint(restarted))
  }

  @Test
  fun `an uploaded PKCS12 replaces the certificate, a wrong password or a bad file is refused`() {
    val dir = tempDir()
    val before = AcmeCertificate.selfSigned(dir, "burrow.example", null)
    val source = AcmeCertificate.selfSigned(tempDir(), "upload.example", null)
    val upload = KeyStore.getInstance("PKCS12").apply {
      load(null, null)
      setKeyEntry("mine", source.keyStore().getKey(source.keyAlias(), source.password()), "right".toCharArray(),
        source.keyStore().getCertificateChain(source.keyAlias()))
    }
    val bytes = ByteArrayOutputStream().also { upload.store(it, "right".toCharArray()) }.toByteArray()

    val wrong = assertFailsWith<IllegalArgumentException> { AcmeCertificate.fromPkcs12(dir, bytes, "wrong".toCharArray()) }
    assertEquals("The certificate password is wrong.", wrong.message)
    val garbage = assertFailsWith<IllegalArgumentException> {
      AcmeCertificate.fromPkcs12(dir, "not a certificate".toByteArray(), "right".toCharArray())
    }
    assertEquals("The file isn't a valid PKCS12 certificate.", garbage.message)
    assertEquals(before.fingerprint(), AcmeCertificate.fingerprintOf(dir))

    val imported = AcmeCertificate.fromPkcs12(dir, bytes, "right".toCharArray())
    assertEquals(source.fingerprint(), imported.fingerprint())
    assertEquals(source.fingerprint(), AcmeCertificate.fingerprintOf(dir))
    assertEquals(source.fingerprint(), servedFingerprint(imported))
  }

  @Test
  fun `a certificate issued by pebble over HTTP-01 is stored with the same key and served after a restart`() {
    assumeTrue(File(PEBBLE).canExecute(), "Debian's pebble package is not installed")
    val dir = tempDir()
    val first = AcmeCertificate.forDeployment(dir, "localhost", "127.0.0.1")!!

    // Pebble's own HTTPS listener needs a certificate; this JVM is told to trust it.
    val pebbleDir = tempDir()
    val pebbleCert = AcmeCertificate.selfSigned(pebbleDir, "localhost", "127.0.0.1")
    JcaPEMWriter(File(pebbleDir, "cert.pem").writer()).use { it.writeObject(pebbleCert.keyStore().getCertificate(pebbleCert.keyAlias())) }
    JcaPEMWriter(File(pebbleDir, "key.pem").writer()).use {
      it.writeObject(pebbleCert.keyStore().getKey(pebbleCert.keyAlias(), pebbleCert.password()) as PrivateKey)
    }
    val (acmePort, managementPort, challengePort, tlsPort) = List(4) { freePort() }
    val config = File(pebbleDir, "pebble-config.json").apply {
      writeText(
        """{"pebble": {"listenAddress": "127.0.0.1:$acmePort", "managementListenAddress": "127.0.0.1:$managementPort",
          |"certificate": "$pebbleDir/cert.pem", "privateKey": "$pebbleDir/key.pem",
          |"httpPort": $challengePort, "tlsPort": $tlsPort, "ocspResponderURL": "", "externalAccountBindingRequired": false}}""".trimMargin(),
      )
    }
    // What the challenge route does on the plain port: answer each published token.
    val challenges = ChallengeStore()
    val challengeServer = HttpServer.create(InetSocketAddress(challengePort), 0).apply {
      createContext("/.well-known/acme-challenge/") { exchange ->
        val body = challenges.findToken(exchange.requestURI.path.substringAfterLast('/'))?.toByteArray()
        if (body == null) exchange.sendResponseHeaders(404, -1) else {
          exchange.sendResponseHeaders(200, body.size.toLong())
          exchange.responseBody.write(body)
        }
        exchange.close()
      }
      start()
    }
    val pebble = ProcessBuilder(PEBBLE, "-config", config.path)
      .redirectErrorStream(true).redirectOutput(File(pebbleDir, "pebble.log"))
      .apply { environment()["PEBBLE_VA_NOSLEEP"] = "1" }
      .start()
    val previousContext = SSLContext.getDefault()
    try {
      waitForPort(acmePort)
      SSLContext.setDefault(trusting(pebbleCert.keyStore()))
      val issuer = AcmeCertificateIssuer(dir, challenges, staging = false, directoryUrl = "https://localhost:$acmePort/dir")
      assertTrue(issuer.issueCertificate("localhost", "owner@example.com"), issuer.status.message)
      assertEquals("ready", issuer.status.state)

      val issued = AcmeCertificate.forDeployment(dir, "localhost", "127.0.0.1")!!
      assertFalse(issued.isSelfSigned())
      assertNotEquals(first.fingerprint(), issued.fingerprint())
      assertEquals(issued.fingerprint(), AcmeCertificate.fingerprintOf(dir))
      assertEquals(first.keyStore().getCertificate(first.keyAlias()).publicKey,
        issued.keyStore().getCertificate(issued.keyAlias()).publicKey)
      assertEquals(issued.fingerprint(), servedFingerprint(issued))
    } finally {
      SSLContext.setDefault(previousContext)
      pebble.destroy()
      challengeServer.stop(0)
    }
  }

  /** Serves [cert] through Netty's TLS connector as Application.kt builds it; returns the fingerprint a client sees. */
  private fun servedFingerprint(cert: AcmeCertificate): String {
    val port = freePort()
    val server = embeddedServer(Netty, configure = {
      connectors.add(EngineSSLConnectorBuilder(cert.keyStore(), cert.keyAlias(), { cert.password() }) { cert.password() }.also {
        it.port = port; it.host = "127.0.0.1"
      })
    }) { routing { get("/") { call.respondText("ok") } } }.start(wait = false)
    try {
      val acceptAll = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
      }
      val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(acceptAll), null) }
      (context.socketFactory.createSocket("127.0.0.1", port) as SSLSocket).use { socket ->
        socket.startHandshake()
        val der = socket.session.peerCertificates.first().encoded
        return MessageDigest.getInstance("SHA-256").digest(der).joinToString(":") { "%02X".format(it) }
      }
    } finally {
      server.stop(0, 0)
    }
  }

  private fun trusting(keyStore: KeyStore): SSLContext {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
    return SSLContext.getInstance("TLS").apply { init(null, factory.trustManagers, null) }
  }

  private fun waitForPort(port: Int) {
    repeat(100) {
      if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
      Thread.sleep(100)
    }
    error("pebble did not start on port $port")
  }

  private fun freePort(): Int = ServerSocket(0).use { it.localPort }

  private fun tempDir(): String = Files.createTempDirectory(root.toPath(), "dir").toString()

  private companion object {
    const val PEBBLE = "/usr/bin/pebble"
  }
}
