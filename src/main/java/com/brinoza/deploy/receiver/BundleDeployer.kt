package com.brinoza.deploy.receiver

import com.brinoza.deploy.bundle.Bundle
import com.brinoza.deploy.bundle.BundleException
import org.slf4j.LoggerFactory
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Applies a bundle to one app's directory, restarts its service unit and
 * waits for it to report healthy, rolling back to the previous build if it
 * does not.
 */
class BundleDeployer(
    private val appName: String,
    private val targetDir: File,
    private val versionFile: File,
    private val serviceUnit: String,
    private val healthUrl: String,
    private val healthTimeoutMillis: Long = 45_000L,
    private val maxBundleBytes: Long = 536_870_912L,
    private val restartAction: (String) -> Boolean = ServiceControl::restartUnit,
    private val healthCheck: (String) -> Boolean = ServiceControl::checkHealth,
) {
    private val log = LoggerFactory.getLogger(BundleDeployer::class.java)

    fun readVersion(): String? =
        versionFile.takeIf { it.exists() }?.readText()?.trim()?.takeIf { it.isNotBlank() }

    /**
     * Order matters: the bundle is fully checked and unpacked before the live directory is moved,
     * and the prior version label is read before the new one is written. Synchronized, since every
     * apply and rollback of this app shares its staging, previous and version files.
     */
    @Synchronized
    fun applyBundle(bundleBytes: ByteArray, version: String) {
        val bundle = try {
            Bundle.fromZip(
                bytes = bundleBytes,
                maxEntries = Bundle.MAX_ENTRIES,
                maxBytes = Bundle.MAX_BYTES,
            )
        } catch (e: BundleException) {
            throw IllegalArgumentException("Bundle for $appName could not be read: ${e.message}")
        }
        require("server.js" in bundle.files) {
            "Bundle for $appName has no server.js at its root"
        }

        // Checked before the target is touched, so an over-large bundle never
        // replaces a working build.
        val unpacked = bundle.files.values.sumOf { it.bytes.size.toLong() }
        // The default 536_870_912 bytes is 512 MiB. Integer division truncates the message, so a
        // limit of 1.5 MiB prints as 1 MB.
        require(unpacked <= maxBundleBytes) {
            "Bundle for $appName unpacks to $unpacked bytes, above the " +
                "${maxBundleBytes / 1024 / 1024} MB limit"
        }

        // The staging and previous directories sit beside the target in the same parent, so
        // ATOMIC_MOVE stays within one file store instead of failing as a cross-device move.
        val staging = File(targetDir.parentFile, "${targetDir.name}.staging")
        val previous = File(targetDir.parentFile, "${targetDir.name}.previous")

        // Unpack fully into the staging directory before the target is touched
        staging.deleteRecursively()
        staging.mkdirs()
        for (entry in bundle.files.values) {
            val out = File(staging, entry.path)
            // The separator suffix stops a sibling such as "app.staging2" from passing the prefix
            // test. Canonical paths catch "../" entries and symlinked parents.
            require(out.canonicalPath.startsWith(staging.canonicalPath + File.separator)) {
                "Bundle entry escapes its directory: ${entry.path}"
            }
            out.parentFile?.mkdirs()
            out.writeBytes(entry.bytes)
            // Preserve the execute bit the bundle entry carries.
            if (entry.isExecutable) {
                // ownerOnly = false sets the execute bit for all users, not just the owner.
                out.setExecutable(true, false)
            }
        }

        // Atomic swap: target -> previous, staging -> target
        previous.deleteRecursively()
        if (targetDir.exists()) {
            Files.move(targetDir.toPath(), previous.toPath(), StandardCopyOption.ATOMIC_MOVE)
        }
        try {
            Files.move(staging.toPath(), targetDir.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
            // Without this, a failed swap would leave no directory at the target path at all.
            if (previous.exists()) {
                runCatching {
                    Files.move(previous.toPath(), targetDir.toPath(), StandardCopyOption.ATOMIC_MOVE)
                }
            }
            throw IllegalStateException("Could not swap $appName into place: ${e.message}", e)
        }

        versionFile.parentFile?.mkdirs()
        // This must run before the new version is written, or the old label would be lost.
        val priorVersion = readVersion()
        if (priorVersion != null) {
            previousVersionFile().writeText(priorVersion)
        } else {
            // Deleted so that rollback() does not restore a stale label from an older deploy.
            previousVersionFile().delete()
        }
        versionFile.writeText(version)

        log.info(
            "Applied {} version {} to {} ({} files) — restarting {}",
            appName, version, targetDir.absolutePath, bundle.files.size, serviceUnit,
        )

        // A thrown exception counts the same as a failed restart.
        val restarted = runCatching { restartAction(serviceUnit) }.getOrDefault(false)
        if (restarted && waitForHealthy()) {
            log.info("{} version {} is live", appName, version)
            return
        }

        // The new build is moved aside as `.failed`, not deleted, so it can still be inspected.
        restorePrevious(previous, priorVersion)
        error(
            if (!restarted) {
                "Restarting $serviceUnit failed; rolled $appName back to " +
                    (priorVersion ?: "the previous build")
            } else {
                "$appName did not become healthy within ${healthTimeoutMillis / 1000}s; " +
                    "rolled back to ${priorVersion ?: "the previous build"}"
            },
        )
    }

    /**
     * Roll back to the build kept beside the live one.
     *
     * Uses atomic directory moves: the current build is set aside as `.failed`,
     * the previous one moved back into place and the unit restarted.
     * Returns false when there is no previous build.
     */
    @Synchronized
    fun rollback(): Boolean {
        val previous = File(targetDir.parentFile, "${targetDir.name}.previous")
        if (!previous.exists()) return false
        val previousVersion = previousVersionFile().takeIf { it.isFile }
            ?.readText()?.trim()?.takeIf { it.isNotBlank() }
        restorePrevious(previous, previousVersion)
        return true
    }

    private fun restorePrevious(previous: File, previousVersion: String?) {
        val failed = File(targetDir.parentFile, "${targetDir.name}.failed")
        failed.deleteRecursively()
        // Each step is caught separately so that one failing step never stops the later ones from
        // running.
        runCatching {
            if (targetDir.exists()) {
                Files.move(targetDir.toPath(), failed.toPath(), StandardCopyOption.ATOMIC_MOVE)
            }
        }
        if (previous.exists()) {
            runCatching {
                Files.move(previous.toPath(), targetDir.toPath(), StandardCopyOption.ATOMIC_MOVE)
            }.onFailure { log.error("Could not restore {}: {}", appName, it.message) }
        } else {
            log.error("{} failed and there is no previous build to restore", appName)
        }
        runCatching {
            if (previousVersion != null) {
                versionFile.writeText(previousVersion)
            } else {
                versionFile.delete()
            }
        }
        // Its result is ignored, because there is no further build to fall back to.
        runCatching { restartAction(serviceUnit) }
        log.warn("Rolled {} back to {}", appName, previousVersion ?: "nothing installed")
    }

    private fun previousVersionFile(): File =
        File(versionFile.parentFile, "${versionFile.name}.previous")

    /**
     * The check polls every 500 ms. With the default 45 s timeout, that gives about 90 attempts. A
     * check that throws counts as not healthy.
     */
    private fun waitForHealthy(): Boolean {
        val deadline = System.currentTimeMillis() + healthTimeoutMillis
        while (System.currentTimeMillis() < deadline) {
            if (runCatching { healthCheck(healthUrl) }.getOrDefault(false)) return true
            Thread.sleep(500)
        }
        return false
    }
}
