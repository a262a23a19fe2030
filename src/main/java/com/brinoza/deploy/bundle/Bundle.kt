package com.brinoza.deploy.bundle

import java.util.SortedMap
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel

// An opened bundle: the ordered set of files it holds plus file-tree queries.
// Built only from zip bytes.
class Bundle private constructor(
    // Every file keyed by its bundle-relative, forward-slash path, in path order.
    val files: SortedMap<String, BundleFile>,
) {
    fun findFile(path: String): BundleFile? = files[path]

    // The immediate folder names under `prefix` ("" for the root), sorted and
    // de-duplicated.
    fun listChildren(prefix: String): List<String> {
        val out = sortedSetOf<String>()
        for (path in files.keys) {
            if (!path.startsWith(prefix)) continue
            val rest = path.removePrefix(prefix)
            val slash = rest.indexOf('/')
            out += if (slash == -1) rest else rest.substring(0, slash)
        }
        // Only folders are kept. A plain file directly under prefix is dropped because no key
        // continues past it with "/". Empty folders never appear, since directory entries are not
        // stored.
        return out.filter { it.isNotBlank() }
            .filter { name -> files.keys.any { it.startsWith(prefix + name + "/") } }
            .sorted()
    }

    companion object {
        const val DEFAULT_MAX_BYTES: Long = 128L * 1024 * 1024
        const val MAX_BYTES: Long = 256L * 1024 * 1024
        const val DEFAULT_MAX_ENTRIES: Int = 2000
        const val MAX_ENTRIES: Int = 20_000
        private const val MAX_EXPANDED_BYTES: Long = 512L * 1024 * 1024

        // Reads a zip held in memory and buffers it; throws BundleException if
        // it's too large, too many entries, escapes the bundle, or isn't a zip.
        fun fromZip(
            bytes: ByteArray,
            maxEntries: Int = DEFAULT_MAX_ENTRIES,
            maxBytes: Long = DEFAULT_MAX_BYTES,
        ): Bundle {
            // The raw size is checked before any parsing, so an oversized upload fails fast.
            if (bytes.size > maxBytes) {
                throw BundleException("The bundle is larger than ${maxBytes / 1024 / 1024} MB.")
            }
            val files = sortedMapOf<String, BundleFile>()
            var expanded = 0L
            try {
                SeekableInMemoryByteChannel(bytes).use { channel ->
                    ZipFile.Builder().setSeekableByteChannel(channel).get().use { zip ->
                        val entries = zip.entries.toList()
                        // Directory entries count toward this limit even though they are skipped
                        // below.
                        if (entries.size > maxEntries) {
                            throw BundleException("The bundle holds more than $maxEntries entries.")
                        }
                        for (entry in entries) {
                            if (entry.isDirectory) continue
                            val path = normalizePath(entry.name)
                            // The size declared in the header (an unknown -1 counts as 0) is
                            // checked before the entry is read, and the bytes actually inflated
                            // after: the read stops one byte past what the limit leaves.
                            if (expanded + entry.size.coerceAtLeast(0L) > MAX_EXPANDED_BYTES) {
                                throw BundleException("The bundle expands to more than 512 MB.")
                            }
                            val data = zip.getInputStream(entry).use {
                                it.readNBytes((MAX_EXPANDED_BYTES - expanded).toInt() + 1)
                            }
                            expanded += data.size
                            if (expanded > MAX_EXPANDED_BYTES) {
                                throw BundleException("The bundle expands to more than 512 MB.")
                            }
                            // If two entries normalize to the same path, such as "a\\b" and "a/b",
                            // the later one replaces the earlier.
                            files[path] = BundleFile(path, data, modeOf(entry))
                        }
                    }
                }
            } catch (e: BundleException) {
                // Rethrown as is so its specific message is not wrapped as a zip read failure.
                throw e
            } catch (e: Exception) {
                throw BundleException(
                    "The bundle could not be read as a zip: ${e.message ?: e.javaClass.simpleName}",
                )
            }
            // A zip holding only directories also ends up here.
            if (files.isEmpty()) throw BundleException("The bundle is empty.")
            return Bundle(files)
        }

        // Converts bundle-relative separators to "/" and rejects blank names and
        // any path that escapes the bundle root (a leading "/", a ":", or a "..").
        private fun normalizePath(path: String): String {
            // Backslashes are unified first, so a ".\\x" prefix is also stripped. Only one leading
            // "./" is removed.
            val unified = path.replace('\\', '/').removePrefix("./")
            if (unified.isBlank()) {
                throw BundleException("The bundle holds an entry with no name.")
            }
            // The ":" check also catches drive paths such as "C:/x".
            if (unified.startsWith("/") || unified.contains(":")) {
                throw BundleException("Absolute path in the bundle: $path")
            }
            // Only a whole ".." segment is rejected; "a..b" passes.
            if (unified.split('/').any { it == ".." }) {
                throw BundleException("Path escapes the bundle: $path")
            }
            return unified
        }

        private fun modeOf(entry: ZipArchiveEntry): Int {
            val mode = entry.unixMode
            // 0xFFF keeps the permission, setuid, setgid and sticky bits and drops the file-type
            // bits. Entries without unix mode get 0o644, which is not executable.
            return if (mode != 0) mode and 0xFFF else 0b110_100_100 // rw-r--r-- fallback
        }
    }
}
