package com.brinoza.deploy.receiver

import com.brinoza.deploy.bundle.Bundle
import com.brinoza.deploy.bundle.BundleException
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.slf4j.LoggerFactory

/**
 * Unpacks an uploaded bundle zip into one target site's directory, swapping it in
 * all-or-nothing: extract to `<dir>.staging`, then move the live `<dir>` to
 * `<dir>.previous` and `<dir>.staging` into place. The previous version on disk is a
 * one-step rollback ([rollback]).
 *
 * Not thread-safe.
 */
class SiteDeployer(
    private val siteName: String,
    private val bundleDir: File,
    private val versionFile: File,
    /** Reject bundles unpacking to more than this many bytes. */
    private val maxBytes: Long = 256L * 1024 * 1024,
) {
    private val log = LoggerFactory.getLogger(SiteDeployer::class.java)

    // The version last applied, or null if none is recorded.
    fun readVersion(): String? = versionFile.takeIf { it.exists() }?.readText()?.trim()?.ifBlank { null }

    /**
     * Unpack and swap in place. Unreadable bundles, bundles without an index.html
     * and oversized bundles are refused. On success the previous version is kept on
     * disk as a one-step rollback.
     */
    fun deploy(bytes: ByteArray, version: String) {
        val bundle = try {
            Bundle.fromZip(bytes)
        } catch (e: BundleException) {
            throw IllegalArgumentException("Bundle for $siteName could not be read: ${e.message}")
        }
        require("index.html" in bundle.files) {
            "Bundle for $siteName has no index.html at its root"
        }
        // This sums the unpacked entry sizes, not the zip size. The default limit is 268435456
        // bytes.
        val total = bundle.files.values.sumOf { it.bytes.size.toLong() }
        require(total <= maxBytes) {
            "Bundle for $siteName unpacks to $total bytes, above the ${maxBytes / 1024 / 1024} MB limit"
        }

        val staging = File(bundleDir.parentFile, bundleDir.name + ".staging")
        val previous = File(bundleDir.parentFile, bundleDir.name + ".previous")
        // Clears leftovers from an earlier deploy that was interrupted.
        staging.deleteRecursively()
        staging.mkdirs()
        // Refuse any entry whose path resolves outside the staging directory.
        for (file in bundle.files.values) {
            val target = File(staging, file.path)
            // The separator blocks siblings. With staging at /s/site.staging, "../site.staging2/a"
            // resolves to /s/site.staging2/a. That path starts with the bare staging path but not
            // with the path plus separator.
            require(target.canonicalPath.startsWith(staging.canonicalPath + File.separator)) {
                "Bundle entry escapes its directory: ${file.path}"
            }
            target.parentFile?.mkdirs()
            target.writeBytes(file.bytes)
        }

        // This must be removed first, or the move of the live directory onto it fails.
        previous.deleteRecursively() // only one previous generation is kept
        // On a first deploy there is no live directory, so no previous one is made.
        if (bundleDir.exists()) Files.move(bundleDir.toPath(), previous.toPath(), StandardCopyOption.ATOMIC_MOVE)
        try {
            Files.move(staging.toPath(), bundleDir.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
            if (previous.exists()) {
                // runCatching keeps a failed restore from hiding the original swap error.
                runCatching { Files.move(previous.toPath(), bundleDir.toPath(), StandardCopyOption.ATOMIC_MOVE) }
            }
            throw IllegalStateException("Could not swap $siteName into place: ${e.message}", e)
        }
        // The version is written only after the swap succeeds.
        versionFile.parentFile?.mkdirs()
        versionFile.writeText(version)
        log.info("Applied {} version {} to {} ({} files)", siteName, version, bundleDir.absolutePath, bundle.files.size)
    }

    /** Swap the previous bundle back into place. Returns false if there is none. */
    fun rollback(): Boolean {
        val previous = File(bundleDir.parentFile, bundleDir.name + ".previous")
        if (!previous.exists()) return false
        val displaced = File(bundleDir.parentFile, bundleDir.name + ".rollback-tmp")
        displaced.deleteRecursively()
        runCatching {
            // A failure here is ignored. The move below then fails if the live directory is still
            // in place.
            if (bundleDir.exists()) Files.move(bundleDir.toPath(), displaced.toPath(), StandardCopyOption.ATOMIC_MOVE)
        }
        Files.move(previous.toPath(), bundleDir.toPath(), StandardCopyOption.ATOMIC_MOVE)
        // After this no previous copy remains, so a second rollback returns false.
        displaced.deleteRecursively() // rollback is one-generation too
        log.warn("Rolled {} back to its previous bundle", siteName)
        return true
    }
}
