package com.brinoza.challenge

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CryptoTest {

    private val message = "s3cret value".toByteArray()
    private val aad = "project|env|secret|1".toByteArray()

    @Test
    fun `a sealed value opens with its aad and fails with another`() {
        val wrapper = KeyWrapper(RandomTokens.generateBytes(32), 1)
        val sealed = wrapper.generateAndWrap(message = message, aad = aad)

        assertContentEquals(message, wrapper.decryptWithWrappedKey(sealed.ciphertext, sealed.wrappedKey, aad))
        assertFailsWith<AEADBadTagException> {
            wrapper.decryptWithWrappedKey(sealed.ciphertext, sealed.wrappedKey, "other aad".toByteArray())
        }
    }

    @Test
    fun `a rewrapped data key opens the unchanged ciphertext under the new master key`() {
        val newMaster = RandomTokens.generateBytes(32)
        val old = KeyWrapper(RandomTokens.generateBytes(32), 1)
        val sealed = old.generateAndWrap(message, aad)

        val rewrapped = old.rewrapKey(sealed.wrappedKey, newMaster)

        assertContentEquals(message, KeyWrapper(newMaster, 2).decryptWithWrappedKey(sealed.ciphertext, rewrapped, aad))
    }

    @Test
    fun `a stream sealed under a passphrase opens with it and not with another`() {
        val salt = PassphraseGenerator.generateSalt()
        val data = ByteArray(100_000) { it.toByte() }
        val out = ByteArrayOutputStream()
        AesGcm.encryptStream(PassphraseGenerator.deriveKey("right passphrase", salt), out, aad)
            .use { it.write(data) }

        assertContentEquals(data, AesGcm.decrypt(PassphraseGenerator.deriveKey("right passphrase", salt), out.toByteArray(), aad))
        assertFailsWith<AEADBadTagException> {
            AesGcm.decrypt(PassphraseGenerator.deriveKey("wrong passphrase", salt), out.toByteArray(), aad)
        }
    }

    @Test
    fun `ed25519 accepts a good signature and rejects a tampered one`() {
        val privateKey = Ed25519PrivateKeyParameters(SecureRandom())
        val signature = Ed25519Signer().run {
            init(true, privateKey)
            update(message, 0, message.size)
            generateSignature()
        }
        val publicKey = privateKey.generatePublicKey().encoded

        assertTrue(Ed25519.verify(publicKey, message, signature))
        assertFalse(Ed25519.verify(publicKey, message, signature.copyOf().also { it[0] = (it[0] + 1).toByte() }))
    }
}
