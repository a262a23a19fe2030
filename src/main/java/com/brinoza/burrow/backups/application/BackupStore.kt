package com.brinoza.burrow.backups.application

import com.brinoza.burrow.backups.model.BackupFile
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.slf4j.LoggerFactory

/**
 * Where backup files live on disk. Files are named `burrow-<UTC timestamp>.rkb`; the timestamp in
 * the name is what listings sort by.
 */
class BackupStore(private val managedDir: File) {

    private val log = LoggerFactory.getLogger(BackupStore::class.java)

    /** The active target directory: the managed one, or a custom one when it is set. */
    fun directoryFor(target: String?): File {
        // A blank or whitespace-only target falls back to the managed directory.
        val custom = target?.trim()
        return if (!custom.isNullOrEmpty()) File(custom) else managedDir
    }

    fun fileNameFor(epochMillis: Long): String =
        "burrow-${formatter.format(Instant.ofEpochMilli(epochMillis).atOffset(ZoneOffset.UTC))}.rkb"

    /** Newest first. The timestamp is read back from the filename, which is UTC, falling back to the file's modification time. */
    fun listBackups(dir: File): List<BackupFile> =
        (dir.listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.startsWith("burrow-") && it.name.endsWith(".rkb") }
            .map { BackupFile(it.name, timestampOf(it), it.length()) }
            .sortedByDescending { it.takenAt }

    /** The file for [name] only when it lives directly in [dir] — no path tricks on a restore call. */
    fun findBackup(dir: File, name: String): File? {
        // The name is screened before any File is built from it. Only a plain burrow-*.rkb name
        // gets through.
        val looksRight = name.isNotEmpty() &&
            !name.contains('/') && !name.contains('\\') && !name.contains("..") &&
            name.startsWith("burrow-") && name.endsWith(".rkb")
        if (!looksRight) return null
        val file = File(dir, name)
        return file.takeIf { file.isInside(dir) && file.isFile }
    }

    /** Keeps the newest [keep] backups in [dir] and deletes the rest, returning how many were removed. */
    fun prune(dir: File, keep: Int): Int {
        var deleted = 0
        // keep is raised to at least 1, so prune never deletes the newest backup. For example,
        // keep = 0 still leaves one file.
        for (old in listBackups(dir).drop(keep.coerceAtLeast(1))) {
            // A failed delete is logged and not counted, so the result can be lower than the
            // number of old files.
            if (File(dir, old.name).delete()) deleted++ else log.warn("backups: could not delete {}", File(dir, old.name).absolutePath)
        }
        return deleted
    }

    /** null when the directory is usable, otherwise a reason suitable to show on the screen. */
    fun checkWritable(dir: File): String? {
        if (!dir.exists() && !dir.mkdirs()) return "That directory does not exist and could not be created."
        if (!dir.isDirectory) return "That path is not a directory."
        // The random suffix together with CREATE_NEW means the probe never overwrites or appends
        // to an existing file.
        val probe = File(dir, ".burrow-write-test-${UUID.randomUUID().toString().replace("-", "")}")
        return try {
            Files.newOutputStream(
                probe.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
            ).use { it.write("ok".toByteArray()) }
            Files.deleteIfExists(probe.toPath())
            null
        } catch (e: Exception) {
            // Cleanup errors are dropped so that the returned reason describes the write failure.
            runCatching { Files.deleteIfExists(probe.toPath()) }
            "Could not write there: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    /** Free space on the volume holding [dir], or null when [dir] does not exist. */
    fun freeSpace(dir: File): Long? = if (dir.exists()) dir.usableSpace else null

    private fun File.isInside(dir: File): Boolean = try {
        val base = dir.canonicalFile.toPath()
        val target = canonicalFile.toPath()
        // Both paths are canonical, so symlinks and ".." are resolved before the prefix test.
        // Excluding the base itself stops the directory from counting as a file inside it.
        target.startsWith(base) && target != base
    } catch (e: Throwable) {
        false
    }

    private fun timestampOf(file: File): Long {
        val stamp = file.name.removePrefix("burrow-").removeSuffix(".rkb")
        return try {
            // A name that does not parse falls back to the modification time, so a hand-renamed
            // file still sorts.
            LocalDateTime.parse(stamp, formatter).toInstant(ZoneOffset.UTC).toEpochMilli()
        } catch (e: Throwable) {
            file.lastModified()
        }
    }

    private companion object {
        /**
         * Hyphens stand in for colons in the time part, so no ':' appears in file names.
         */
        val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss")
    }
}
