/*
 * Checks RequestVerifier directly against a MachineNonceStore, with no HTTP server involved. The
 * test client signs the text the verifier rebuilds: the request type, the values, the timestamp,
 * the nonce and the client name, each on its own line. verify() returns null when it accepts a
 * request and a refusal message when it does not. A separate test database is created before the
 * tests run and dropped after them.
 */
package com.brinoza.burrow.machines

import com.brinoza.burrow.TestDatabase
import com.brinoza.burrow.machines.auth.RequestVerifier
import com.brinoza.burrow.machines.persistence.MachineNonceStore
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MachineSigningTest {
    private val dbName = "burrow_test_machines"

    @BeforeAll
    fun createDatabase() {
        TestDatabase.create(dbName)
    }

    @AfterAll
    fun dropDatabase() = TestDatabase.drop(dbName)

    /** A machine's key pair as a client holds it: the raw 32-byte public key in standard Base64. */
    private class ClientKey {
        private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // Slicing bytes 12 until 44 of the encoded public key keeps 32 bytes, the raw key that the
        // class comment describes.
        val publicKey: String = Base64.getEncoder().encodeToString(pair.public.encoded.copyOfRange(12, 44))
        val private: PrivateKey = pair.private

        fun sign(text: String): String = Base64.getEncoder().encodeToString(
            Signature.getInstance("Ed25519").run { initSign(private); update(text.toByteArray()); sign() },
        )
    }

    @Test
    fun `a refused signature leaves its nonce unused, and a used nonce is accepted again after the replay window`() {
        val key = ClientKey()
        // The store purges nonces on the same window that the verifier uses, so the test can step
        // just past it and expect reuse.
        val nonces = MachineNonceStore(replayWindowMillis = RequestVerifier.REPLAY_WINDOW_MILLIS)
        // A fixed millisecond clock passed as `at`, so the window arithmetic does not depend on
        // the real time.
        val now = 1_700_000_000_000L
        val values = listOf("api", "prod", "DB_URL")
        val client = "ratel-cli/1.0"
        fun verify(signedAt: Long, nonce: String, sentValues: List<String> = values, at: Long = now): String? {
            // The signed text is always built from `values`, never from `sentValues`. Overriding
            // sentValues therefore sends values that differ from what was signed.
            val text = (listOf("secret.read") + values + listOf("$signedAt", nonce)).joinToString("\n") + "\n" + client
            return RequestVerifier.verify(
                key.publicKey, "secret.read", sentValues, signedAt, nonce, client, key.sign(text), nonces, at,
            )
        }

        // The signature covers DB_URL, but the verifier rebuilds the text with OTHER, so the check
        // fails before the nonce is recorded.
        assertEquals("Invalid signature", verify(now, "n-tamper", sentValues = listOf("api", "prod", "OTHER")))
        // A refused signature does not use the nonce up.
        assertNull(verify(now, "n-tamper"))
        // Outside the replay window the nonce row is purged, so it is accepted again.
        val later = now + RequestVerifier.REPLAY_WINDOW_MILLIS + 1
        // signedAt and the verifier's clock both move to one millisecond past the window, so the
        // timestamp is still fresh while the earlier nonce row has aged out.
        assertNull(verify(later, "n-tamper", at = later))
    }
}
