/*
 * Refuses any nonce already seen within the last ttlMillis, and saves every accepted nonce with
 * its timestamp to a file, one "nonce millis" per line. Construction loads earlier entries from
 * that file. Each recordIfAbsent call runs under one lock: it removes stale entries, checks for
 * the nonce, inserts it, then rewrites the whole file.
 */
package com.brinoza.deploy.signing

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.HashMap

/**
 * 基于本地文件的 nonce 防重放存储（重启后仍生效，配合 TTL 控制膨胀）。
 */
class FileNonceStore(
    private val file: File,
    private val ttlMillis: Long,
) : DeployNonceStore {

    private val lock = Any()
    private val seen = HashMap<String, Long>()

    init {
        file.parentFile?.mkdirs()
        load()
    }

    override fun recordIfAbsent(nonce: String, now: Long): Boolean = synchronized(lock) {
        evict(now)
        if (seen.containsKey(nonce)) return false
        seen[nonce] = now
        save()
        true
    }

    private fun load() {
        if (!file.exists()) return
        runCatching {
            file.readLines().forEach { line ->
                val idx = line.lastIndexOf(' ')
                if (idx <= 0) return@forEach
                val ts = line.substring(idx + 1).toLongOrNull() ?: return@forEach
                seen[line.substring(0, idx)] = ts
            }
        }
    }

    private fun evict(now: Long) {
        val cutoff = now - ttlMillis
        seen.entries.removeAll { it.value < cutoff }
    }

    private fun save() {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(seen.entries.joinToString("\n") { "${it.key} ${it.value}" })
        // The map is written to a sibling temp file first, and moving that file over the target
        // replaces it in one step.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
