package com.brinoza.deploy.receiver

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.system.exitProcess
import org.slf4j.LoggerFactory

/**
 * Replaces this process's own jar and exits so that a successor starts on it. The process exits
 * only when handover returns true.
 */
class JarUpdater(
    private val jarPath: String,
    private val versionFile: String,
    private val mainClass: String,
    private val handover: () -> Boolean = { true },
    private val launcherMode: Boolean = false
) {
    private val log = LoggerFactory.getLogger(JarUpdater::class.java)

    fun readVersion(): String? = File(versionFile).takeIf { it.exists() }?.readText()?.trim()?.ifBlank { null }

    fun validateJar(bytes: ByteArray) {
        // Jars are zip files and start with the "PK" signature.
        require(bytes.size >= 4 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) {
            "Uploaded file is not a jar"
        }
        // A jar with no manifest or no Main-Class gives null here, which never equals mainClass.
        val declaredMainClass = try {
            java.util.jar.JarInputStream(java.io.ByteArrayInputStream(bytes)).use { it.manifest?.mainAttributes?.getValue("Main-Class") }
        } catch (e: Exception) {
            throw IllegalArgumentException("Uploaded file is not a valid jar: ${e.message}")
        }
        require(declaredMainClass == mainClass) {
            "Jar Main-Class is '$declaredMainClass', expected '$mainClass' — refusing unknown jar"
        }
    }

    // Replaces the jar (keeping a backup to restore on failure), then exits once a successor is started.
    fun apply(bytes: ByteArray, version: String) {
        // In launcher mode the live jar is never touched. The new jar is only written beside it.
        if (launcherMode) return stage(bytes, version) // hand over to the launcher
        val jar = File(jarPath)
        val backup = File("$jarPath.backup")
        val staged = File("$jarPath.new")
        var backedUp = false

        try {
            // The bytes are written to a side file first, so a failed write leaves the live jar as
            // it was.
            staged.writeBytes(bytes)
            if (jar.exists()) {
                jar.copyTo(backup, overwrite = true)
                backedUp = true
                log.info("Backed up current jar to {}", backup.absolutePath)
            }
            try {
                Files.move(
                    staged.toPath(),
                    jar.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
            } catch (e: Exception) {
                // This fallback runs when an atomic move is refused. The copy overwrites the jar
                // in place and is not atomic.
                Files.copy(staged.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING)
                staged.delete()
            }
            // The version is recorded only after the new jar is in place.
            File(versionFile).writeText(version)
            log.info("Applied version {} at {}", version, jar.absolutePath)
        } catch (e: Exception) {
            log.error("Failed to apply jar: {}", e.message, e)
            // Only a backup taken by this apply is restored; an older one would downgrade a jar
            // this apply never touched.
            if (backedUp) {
                backup.copyTo(jar, overwrite = true)
                log.info("Restored jar from backup after a failed apply")
            }
        }

        // Exit only if a successor acknowledged the handover.
        Thread.sleep(300)
        // If this is declined, the new jar stays on disk while the old code keeps running.
        if (!handover()) {
            log.error("Applied version {} but could not start a successor — staying up on the OLD code. " +
                "The new jar is in place and will be used on the next start.", version)
            return
        }
        log.info("Exiting for restart onto version {}", version)
        exitProcess(0)
    }

    // Stage the fresh jar and its version beside the current jar for the launcher to install.
    private fun stage(bytes: ByteArray, version: String) {
        val staged = File("$jarPath.new")
        try {
            staged.writeBytes(bytes)
            // The version goes to "<jarPath>.new.version", beside the staged jar.
            File("$staged.version").writeText(version)
            log.info("Staged version {} at {} for the launcher to install", version, staged.absolutePath)
        } catch (e: Exception) {
            log.error("Failed to stage the update: {}", e.message, e)
            // Partial files are removed so the launcher never finds a half-written jar.
            staged.delete()
            File("$staged.version").delete()
            return
        }
        // Exit code 42 tells the launcher to install the staged jar.
        Thread.sleep(300)
        if (!handover()) {
            log.error("Staged version {} but the handover was declined — staying on the current version", version)
            return
        }
        log.info("Exiting for the launcher to install version {}", version)
        exitProcess(42)
    }
}
