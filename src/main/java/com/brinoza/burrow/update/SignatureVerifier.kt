package com.brinoza.burrow.update

import com.brinoza.challenge.Ed25519
import com.brinoza.deploy.manifest.ManifestEncoder
import java.util.Base64
import org.slf4j.LoggerFactory

/**
 * Checks a release manifest's signature: Ed25519 over [signedBytes] (the release's service, version,
 * checksum and size, encoded as [ManifestEncoder] encodes a manifest), base64 in
 * [LatestRelease.signature], under the raw 32-byte release [publicKey].
 *
 * Without a key every release fails, so an unconfigured Burrow never installs an update.
 */
class SignatureVerifier(private val publicKey: ByteArray?) {

    fun verify(release: LatestRelease): Boolean {
        val key = publicKey ?: return false
        val signature = release.signature?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() } ?: return false
        return Ed25519.verify(key, signedBytes(release), signature)
    }

    companion object {
        private val log = LoggerFactory.getLogger(SignatureVerifier::class.java)

        /** The bytes a release server signs for [release]. */
        fun signedBytes(release: LatestRelease): ByteArray =
            ManifestEncoder.encode(release.service, release.version, release.checksum, release.size)

        /**
         * The verifier for this deployment, from the release public key setting (base64 of the raw
         * 32-byte Ed25519 key). A blank or undecodable setting leaves no key.
         */
        fun forDeployment(publicKeyBase64: String?): SignatureVerifier {
            val key = publicKeyBase64?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
            if (key == null) log.warn("No release public key is set; updates will be refused")
            return SignatureVerifier(key)
        }
    }
}
