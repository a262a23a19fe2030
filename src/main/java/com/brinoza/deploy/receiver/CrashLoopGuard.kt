/*
 * Tracks crashes soon after startup and, once they reach a threshold, restores the jar from its
 * backup copy. All state lives in files under the given directory: a startup marker holding the
 * epoch second of the last start, a crash counter, and a current-version file that rollback
 * deletes. Call checkStartup at each start and markStable once the process is healthy. A marker
 * still present at the next start means the previous run never reached markStable.
 */
package com.brinoza.deploy.receiver

import org.slf4j.LoggerFactory
import java.io.File
import java.time.Instant

class CrashLoopGuard(
    private val directory: String,
    private val jarPath: String,
    private val crashThreshold: Int = 2,
    private val crashWindowSeconds: Long = 120,
) {
    private val log = LoggerFactory.getLogger(CrashLoopGuard::class.java)
    private val stateDir = File(directory).also { it.mkdirs() }
    private val startupMarker = File(stateDir, "startup-marker")
    private val crashCountFile = File(stateDir, "crash-count")
    private val currentVersionFile = File(stateDir, "current-version")
    private val backupJar = File("$jarPath.backup")
    private val targetJar = File(jarPath)

    fun checkStartup(): Boolean {
        val now = Instant.now().epochSecond

        val markerExists = startupMarker.exists()
        val elapsed = if (markerExists) {
            // An unparsable marker reads as epoch 0, so elapsed becomes huge and the start falls
            // outside the window.
            now - (startupMarker.readText().trim().toLongOrNull() ?: 0)
        } else {
            Long.MAX_VALUE
        }

        // Example: marker 1000, now 1100, window 120 gives elapsed 100, so this start counts as a
        // crash.
        val withinWindow = markerExists && elapsed < crashWindowSeconds

        if (withinWindow) {
            val count = incrementCrashCount()
            log.warn("Startup crash detected (count={}, threshold={})", count, crashThreshold)

            // With the default threshold of 2, the second quick restart in a row triggers
            // rollback.
            if (count >= crashThreshold) {
                log.error("Crash loop ({} in {}s) — rolling back to backup", count, crashWindowSeconds)
                if (rollback()) {
                    deleteCrashCount()
                    deleteStartupMarker()
                    // No new marker is written here, so the restored jar starts with a clean
                    // window.
                    return false // the backup jar has been restored
                }
                // Rollback failed, so the counter resets and startup proceeds normally with a
                // fresh marker.
                deleteCrashCount()
            }
        } else {
            // Outside the window — reset counter
            deleteCrashCount()
        }

        writeStartupMarker(now)
        return true
    }

    fun markStable() {
        deleteStartupMarker()
        deleteCrashCount()
    }

    private fun rollback(): Boolean {
        if (!backupJar.exists()) {
            log.error("No backup jar at {} — cannot roll back", backupJar.absolutePath)
            return false
        }

        return try {
            // The backup is left in place, so a later rollback can use it again.
            backupJar.copyTo(targetJar, overwrite = true)
            currentVersionFile.let { if (it.exists()) it.delete() }
            log.info("Restored {} from backup", targetJar.absolutePath)
            true
        } catch (e: Exception) {
            log.error("Rollback failed: {}", e.message, e)
            false
        }
    }

    private fun writeStartupMarker(epoch: Long) {
        startupMarker.writeText(epoch.toString())
    }

    private fun deleteStartupMarker() {
        if (startupMarker.exists()) startupMarker.delete()
    }

    private fun incrementCrashCount(): Int {
        val current = if (crashCountFile.exists()) {
            crashCountFile.readText().trim().toIntOrNull() ?: 0
        } else {
            0
        }
        val next = current + 1
        crashCountFile.writeText(next.toString())
        return next
    }

    private fun deleteCrashCount() {
        if (crashCountFile.exists()) crashCountFile.delete()
    }
}
