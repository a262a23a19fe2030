package com.brinoza.burrow.update

import com.brinoza.deploy.platform.Platform
import com.brinoza.deploy.receiver.JarUpdater
import com.brinoza.deploy.signing.RequestSigner
import java.io.File
import java.io.IOException
import org.slf4j.LoggerFactory

/**
 * Finds and installs newer Burrow releases.
 *
 * A release is only acted on when its manifest signature verifies and its version is
 * strictly newer than the running one; an unverifiable manifest is treated as no update.
 */
class UpdateInstaller(
    private val client: UpdateClient,
    private val verifier: SignatureVerifier,
    private val jarUpdater: JarUpdater,
    private val jarPath: String,
) {
    private val log = LoggerFactory.getLogger(UpdateInstaller::class.java)

    /** The latest release if it is strictly newer than the running [JarUpdater.readVersion], or null
     * if the running version can't be determined, the manifest can't be fetched, its
     * signature doesn't verify, or there's nothing newer. Signature-gated. */
    fun findNewerVersion(): String? {
        val current = jarUpdater.readVersion() ?: return null
        // None, Unreachable and UnsupportedPlatform all fall through to null here.
        val release = (client.checkLatest() as? UpdateResult.Found)?.release ?: return null
        // Verification comes before the version is compared, so an unverified manifest's version
        // never decides anything.
        if (!verifier.verify(release)) return null
        return if (VersionComparator.isNewer(release.version, current)) release.version else null
    }

    /**
     * Auto-update of the Burrow jar at [jarPath]: download a newer release and apply it;
     * the Burrow then restarts. The whole chain is gated on the manifest's signature
     * verifying, and the artifact on its checksum and jar validation. No-op on a missing jar,
     * an unsupported platform, an already-current jar, or any failed download/integrity check.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun autoUpdate() {
        // Without a jar at this path there is nothing to replace.
        if (!File(jarPath).exists()) return
        if (Platform.detect() == null) return
        val current = jarUpdater.readVersion() ?: return
        val release = (client.checkLatest() as? UpdateResult.Found)?.release ?: return
        if (!verifier.verify(release)) {
            log.warn("auto-update: ${release.version} failed signature verification; skipping")
            return
        }
        if (!VersionComparator.isNewer(release.version, current)) return

        // A failed download yields null and ends the update quietly rather than throwing.
        val jar = client.downloadArtifact(release.version, release.size) ?: return
        // The expected checksum comes from the verified manifest, so an altered download won't
        // match.
        if (RequestSigner.sha256Hex(jar) != release.checksum) {
            log.warn("auto-update: ${release.version} failed its integrity check; skipping"); return
        }
        // Only IllegalArgumentException marks a bad jar; any other exception propagates to the
        // caller.
        try {
            jarUpdater.validateJar(jar)
        } catch (e: IllegalArgumentException) {
            log.warn("auto-update: ${release.version} isn't a valid Burrow jar; skipping"); return
        }
        log.info("auto-update: installing ${release.version} (was $current); the Burrow will restart")
        // Reached only after signature, version, checksum and jar checks all pass.
        jarUpdater.apply(jar, release.version)
    }
}
