package com.brinoza.burrow.access

import com.brinoza.burrow.access.auth.ApiKeyAuth
import com.brinoza.burrow.access.auth.AuthSession
import com.brinoza.burrow.access.auth.BurrowGateClient
import com.brinoza.burrow.access.auth.Outcome
import com.brinoza.burrow.access.auth.RelayCertificateManager
import com.brinoza.burrow.access.auth.RelayTlsTerminator
import com.brinoza.burrow.access.handoff.ClaimOutcome
import com.brinoza.burrow.access.handoff.HandoffTokens
import com.brinoza.burrow.access.identity.AccessStore
import com.brinoza.burrow.access.identity.BurrowIdentity
import com.brinoza.challenge.Sha256Hasher
import com.brinoza.security.gate.BurrowCapability
import io.ktor.server.engine.EmbeddedServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import stubs.gate.startGateStub
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GateClientTest {
    private val secret = "test-handoff-secret"
    private val gate: EmbeddedServer<*, *> = startGateStub(0, secret)
    private val url = "http://127.0.0.1:" + runBlocking { gate.engine.resolvedConnectors().first().port }
    private val client = BurrowGateClient(url)

    @AfterAll
    fun stop() = gate.stop(100, 1000)

    /** Begin, pending until approved at the gate, then collected once with the owner's session. */
    private fun claim(): Pair<BurrowIdentity, String> {
        val handoff = HandoffTokens(url)
        val verifier = "v".repeat(43)
        assertTrue(handoff.begin(Sha256Hasher.sha256(verifier)))
        assertEquals(ClaimOutcome.Pending, handoff.collect(verifier, "test", "127.0.0.1"))
        assertEquals(ClaimOutcome.Failed, handoff.collect("w".repeat(43), "test", "127.0.0.1"))
        post("/stub/claims/${Sha256Hasher.sha256(verifier)}/approve")
        val collected = assertIs<ClaimOutcome.Collected>(handoff.collect(verifier, "test", "127.0.0.1")).identity
        // The claim is spent once collected.
        assertEquals(ClaimOutcome.Failed, handoff.collect(verifier, "test", "127.0.0.1"))
        return BurrowIdentity(collected.slug, collected.handoffSecret, collected.accountId, 0L) to collected.sessionToken
    }

    @Test
    fun `a claimed owner's token validates with every capability, and a wrong signature is refused`() {
        val (identity, token) = claim()
        assertEquals(secret, identity.handoffSecret)
        val owner = assertNotNull(client.validateGate(identity.slug, identity.handoffSecret, token))
        assertEquals(identity.ownerAccountId, owner.accountId)
        assertEquals(BurrowCapability.ALL.toSet(), BurrowCapability.fromWireNames(owner.capabilities))

        assertNull(client.validateGate(identity.slug, "not-the-secret", token))
        assertIs<Outcome.Refused>(client.listMembers(identity.slug, "not-the-secret", token))
        assertNull(client.validateGate(identity.slug, identity.handoffSecret, "unknown-token"))
    }

    @Test
    fun `the relay session gets a certificate for its subdomain and the fallback is published`(@TempDir dir: File) {
        val (identity, _) = claim()
        val store = object : AccessStore {
            override fun findIdentity() = identity
            override fun claim(identity: BurrowIdentity) = false
        }
        val certificates = RelayCertificateManager(dir.path)
        val terminator = RelayTlsTerminator(8443, false)
        val session = AuthSession(url, store, 8443, terminator, certificates)
        // A port nothing listens on, so the gate's dial-back fails and the relay is the fallback.
        val closedPort = ServerSocket(0).use { it.localPort }
        val fallback = ApiKeyAuth(store, client, closedPort)
        session.start()
        fallback.enable()
        try {
            waitFor { terminator.serverContext() != null && fallback.published != null }
            assertEquals("relay.localhost", session.relayDomain)
            assertTrue(!certificates.needsCertificate("${identity.slug}.relay.localhost"))
            assertEquals(true, fallback.published)
        } finally {
            session.stop()
            fallback.disable()
        }
        assertNull(terminator.serverContext())
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }

    private fun post(path: String) {
        val response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(url + path)).POST(HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        assertEquals(200, response.statusCode())
    }
}
