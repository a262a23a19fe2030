package com.brinoza.burrow.access

import com.brinoza.burrow.access.auth.AuthSession
import com.brinoza.burrow.access.auth.RelayCertificateManager
import com.brinoza.burrow.access.auth.RelayTlsTerminator
import com.brinoza.burrow.access.identity.AccessStore
import com.brinoza.burrow.access.identity.BurrowIdentity
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.gate.startGateStub
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** What the HTTP tests can't see: the relay certificate installed in the TLS terminator while the session runs. */
class RelaySessionTest {
    @Test
    fun `the relay session installs its certificate in the terminator and drops it on stop`(@TempDir dir: File) {
        val secret = "test-handoff-secret"
        val gate = startGateStub(0, secret)
        val url = "http://127.0.0.1:" + runBlocking { gate.engine.resolvedConnectors().first().port }
        val store = object : AccessStore {
            override fun findIdentity() = BurrowIdentity("den", secret, "acct-owner", 0L)
            override fun claim(identity: BurrowIdentity) = false
        }
        val terminator = RelayTlsTerminator(8443, false)
        val session = AuthSession(url, store, 8443, terminator, RelayCertificateManager(dir.path))
        session.start()
        try {
            val deadline = System.currentTimeMillis() + 15_000
            while (terminator.serverContext() == null) {
                check(System.currentTimeMillis() < deadline) { "timed out" }
                Thread.sleep(50)
            }
            assertEquals("relay.localhost", session.relayDomain)
        } finally {
            session.stop()
            gate.stop(100, 1000)
        }
        assertNull(terminator.serverContext())
    }
}
