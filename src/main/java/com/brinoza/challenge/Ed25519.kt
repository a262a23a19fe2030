package com.brinoza.challenge

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Ed25519 signature checks (RFC 8032) through BouncyCastle's [Ed25519Signer].
 */
object Ed25519 {

    /**
     * Whether [signature] is a valid Ed25519 signature of [message] under the raw 32-byte
     * [publicKey]. Bad input — a key that is not 32 bytes or not a curve point, a signature of the
     * wrong length — gives `false`, never an exception.
     */
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
        runCatching {
            // The one-argument constructor rejects any length other than 32, so trailing bytes are
            // not silently ignored.
            val signer = Ed25519Signer()
            signer.init(false, Ed25519PublicKeyParameters(publicKey))
            signer.update(message, 0, message.size)
            signer.verifySignature(signature)
        }.getOrDefault(false)
}
