package com.brinoza.burrow.backups.application

import java.io.File

/**
 * The staging directory for a restore: a backup placed directly in `<data>/restore/` is found by
 * [find] and moved aside by [moveToRestored] once it has been restored.
 */
class RestoreStaging(dataDir: String) {

    private val root = File(dataDir, RESTORE_DIR)

    /** What is waiting in the directory, if anything. */
    fun find(): RestoreMatch {
        // A missing directory gives None. Sorting by name keeps the Ambiguous list in a stable
        // order.
        val files = root.takeIf { it.isDirectory }
            ?.listFiles { file -> file.isFile && file.name.endsWith(".$EXTENSION") }
            ?.sortedBy { it.name }
            .orEmpty()
        return when (files.size) {
            0 -> RestoreMatch.None
            1 -> RestoreMatch.One(files.single())
            else -> RestoreMatch.Ambiguous(files.map { it.name })
        }
    }

    /** Move the restored file aside so the next start starts normally instead of restoring it again. */
    fun moveToRestored(file: File, at: Long) {
        // listFiles is not recursive and only files are kept, so nothing moved here is found
        // again.
        val done = File(root, RESTORED_DIR).apply { mkdirs() }
        // Prefixing with at keeps a later restore of the same name from colliding. The ".restored"
        // fallback no longer ends in ".rkb", so find skips it.
        if (!file.renameTo(File(done, "$at-${file.name}"))) {
            // Could not move it. Rename it in place so the next start does not pick it up and restore over again.
            file.renameTo(File(file.parentFile, "${file.name}.restored"))
        }
    }

    sealed interface RestoreMatch {
        data object None : RestoreMatch

        data class One(val file: File) : RestoreMatch

        data class Ambiguous(val names: List<String>) : RestoreMatch
    }

    companion object {
        const val RESTORE_DIR = "restore"
        private const val RESTORED_DIR = "restored"
        private const val EXTENSION = "rkb"
    }
}
