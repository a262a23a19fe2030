/*
 * Writes and reads passphrase-sealed backup archives: a cleartext magic line and a one-line JSON
 * header, followed by an AES-GCM-sealed zip that holds the dump directory's files under "dump/"
 * plus a keyring entry. create derives a key from a fresh salt, binds the magic and header bytes
 * as associated data, and streams the zip into a ".partial" file that is then renamed onto the
 * target. openArchive and extractArchive run under a two-permit semaphore and both go through
 * readDecrypted, which checks size, magic and format and decrypts the whole body into memory
 * before the zip entries are walked. Both compare the key_version values in the secret_values rows
 * with the generations the keyring lists, to report stranded generations. readHeader peeks at the
 * header without a passphrase.
 */
package com.brinoza.burrow.backups.application

import com.brinoza.burrow.platform.database.ClusterDump
import com.brinoza.challenge.AesGcm
import com.brinoza.challenge.PassphraseGenerator
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Base64
import java.util.concurrent.Semaphore
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object BackupArchive {
    const val FORMAT_VERSION: Int = 1
    const val FILE_EXTENSION: String = "rkb"

    /**
     * Every archive starts with these bytes, and they are part of the associated data, so changing
     * them makes every existing archive fail the magic check in readDecrypted.
     */
    private const val MAGIC = "RATELBACKUP\n"
    const val KEYRING_FILE = "master.key"
    const val DUMP_DIR_PREFIX = "dump/"

    private val JSON = Json { configureJson(this) }

    /**
     * Seal [dumpDir] + [keyring] into [target], under [passphrase].
     */
    fun create(
        target: File,
        dumpDir: File,
        keyring: String,
        passphrase: String,
        dbMajor: Int,
        burrowVersion: String,
        takenAt: Long,
    ) {
        // A fresh salt for each archive, stored base64 in the header so readDecrypted can derive
        // the same key from the passphrase.
        val salt = PassphraseGenerator.generateSalt()
        // kdf is recorded here so that readDecrypted can pass header.kdf back to deriveKey.
        val header =
            Header(
                format = FORMAT_VERSION,
                kdf = 1,
                salt = Base64.getEncoder().encodeToString(salt),
                takenAt = takenAt,
                pgMajor = dbMajor,
                burrowVersion = burrowVersion,
            )
        // The trailing newline ends the header, because readers take the first '\n' after the
        // magic as its end; this relies on the encoder emitting the JSON on a single line.
        val headerLine =
            (JSON.encodeToString(Header.serializer(), header) + "\n").toByteArray(Charsets.UTF_8)
        val magic = MAGIC.toByteArray(Charsets.UTF_8)
        // readDecrypted passes these exact bytes as associated data, so editing any header byte,
        // such as the salt or the version, makes decryption fail instead of yielding altered
        // metadata.
        val aad = magic + headerLine
        val key = PassphraseGenerator.deriveKey(passphrase, salt)
        // The target only appears once fully written; deleting first clears any leftover partial
        // file from an earlier failed run.
        val partial = File(target.parentFile, target.name + ".partial")
        partial.delete()
        try {
            BufferedOutputStream(FileOutputStream(partial), 8192).use { raw ->
                raw.write(magic)
                raw.write(headerLine)
                // writeDumpZip only finishes the zip, so the enc stream is closed here by use,
                // before raw is closed.
                AesGcm.encryptStream(key, raw, aad).use { enc -> writeDumpZip(enc, dumpDir, keyring) }
            }
            // renameTo reports failure by returning false; check turns that into an exception, and
            // the finally block still removes the partial file.
            check(partial.renameTo(target)) { "could not move the finished archive to ${target.name}" }
        } finally {
            // The derived key is zeroed whether writing succeeded or threw.
            key.fill(0)
            partial.delete()
        }
    }

    /**
     * Fails at once with IllegalArgumentException when both permits are taken; it does not wait.
     */
    fun openArchive(
        file: File,
        passphrase: String,
    ): Opened = withPermit { openFully(file, passphrase) }

    fun extractArchive(
        file: File,
        passphrase: String,
        dest: File,
    ): Extracted = withPermit { extractAll(file, passphrase, dest) }

    /** The header without decrypting; null when the file is not a readable backup. */
    fun readHeader(file: File): Header? =
        runCatching {
            val magic = MAGIC.toByteArray(Charsets.UTF_8)
            // Only the first HEADER_PEEK_BYTES are read, so a header line that does not end within
            // 8192 bytes yields null. Any I/O or JSON error also becomes null through runCatching.
            BufferedInputStream(FileInputStream(file), 8192).use { input ->
                val first = input.readNBytes(HEADER_PEEK_BYTES)
                if (first.size <= magic.size) return@runCatching null
                if (!first.copyOfRange(0, magic.size).contentEquals(magic)) return@runCatching null
                val nl = indexOfByte(first, magic.size, '\n'.code.toByte())
                if (nl <= 0) return@runCatching null
                val headerJson = String(first.copyOfRange(magic.size, nl + 1), Charsets.UTF_8)
                JSON.decodeFromString(Header.serializer(), headerJson.trim())
            }
        }.getOrNull()

    private fun <T> withPermit(block: () -> T): T {
        // tryAcquire does not block; the permit is released in finally even when block throws.
        require(OPEN_PERMITS.tryAcquire()) { "Another backup is being opened right now. Try again in a moment." }
        try {
            return block()
        } finally {
            OPEN_PERMITS.release()
        }
    }

    /** Bound any decrypted allocation to a sane ceiling. */
    private const val MAX_DECODED_BYTES = 512 * 1024 * 1024

    /** How much of the file is read to find the cleartext header. */
    private const val HEADER_PEEK_BYTES = 8192

    /**
     * Read, authenticate, and fully decrypt [file] into memory, parsing the header.
     */
    private fun readDecrypted(
        file: File,
        passphrase: String,
    ): Pair<Header, ByteArray> {
        val len = file.length()
        // Checked before the whole file is read into memory; for example, a 300 MiB file gives
        // "That backup is 300 MB, past the 256 MB this build will open."
        require(len <= MAX_ARCHIVE_BYTES) {
            "That backup is ${len / (1024 * 1024)} MB, past the ${MAX_ARCHIVE_BYTES / (1024 * 1024)} MB " +
                "this build will open."
        }
        val bytes = file.readBytes()
        val magic = MAGIC.toByteArray(Charsets.UTF_8)
        require(bytes.size > magic.size && bytes.copyOfRange(0, magic.size).contentEquals(magic)) {
            "That file is not a Burrow backup."
        }
        // The search starts at magic.size because the magic itself ends in '\n'; -1 means no
        // header terminator.
        val nl = indexOfByte(bytes, magic.size, '\n'.code.toByte())
        require(nl > 0) { "That backup's header is truncated." }
        // headerLine keeps its trailing newline so that magic + headerLine matches the associated
        // data create used byte for byte.
        val headerLine = bytes.copyOfRange(magic.size, nl + 1)
        val header = JSON.decodeFromString(Header.serializer(), String(headerLine, Charsets.UTF_8).trim())
        // Checked before any key derivation, so an unknown format fails cheaply.
        require(header.format == FORMAT_VERSION) {
            "That backup was written in format v${header.format}, which this build cannot read."
        }
        val salt = Base64.getDecoder().decode(header.salt)
        val key = PassphraseGenerator.deriveKey(passphrase, salt, header.kdf)
        val plain =
            try {
                // The ciphertext is everything after the header's newline; a wrong passphrase or
                // tampered bytes make decrypt throw.
                AesGcm.decrypt(key, bytes.copyOfRange(nl + 1, bytes.size), magic + headerLine)
            } finally {
                // The key is zeroed even when decrypt throws.
                key.fill(0)
            }
        require(plain.size <= MAX_DECODED_BYTES) {
            "That backup is larger than this build will open."
        }
        return header to plain
    }

    private fun openFully(
        file: File,
        passphrase: String,
    ): Opened {
        val (header, plain) = readDecrypted(file, passphrase)
        val entries = ArrayList<String>()
        var keyring: String? = null
        var manifestJson: String? = null
        var secretCopy: String? = null
        // Every entry name is recorded, but only the keyring, the manifest and the secret_values
        // dump are read into strings; a repeated name overwrites the earlier value.
        ZipInputStream(ByteArrayInputStream(plain)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                entries.add(entry.name)
                when (entry.name) {
                    KEYRING_FILE -> keyring = String(zip.readBytes(), Charsets.UTF_8)
                    "${DUMP_DIR_PREFIX}manifest.json" -> manifestJson = String(zip.readBytes(), Charsets.UTF_8)
                    "${DUMP_DIR_PREFIX}secret_values.copy" -> secretCopy = String(zip.readBytes(), Charsets.UTF_8)
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
        // Without a keyring entry the generation list is empty, so every key version found in the
        // rows is reported as stranded.
        val generations = keyring?.let { parseKeyGenerations(it) }.orEmpty()
        return Opened(
            header = header,
            entries = entries,
            keyringPresent = entries.contains(KEYRING_FILE),
            tables = entries.count { it.startsWith(DUMP_DIR_PREFIX) && it.endsWith(".copy") },
            keyGenerations = generations.sorted(),
            strandedGenerations = (collectKeyVersions(manifestJson, secretCopy) - generations.toSet()).sorted(),
        )
    }

    /**
     * Parse the keyring's non-blank lines into their generation numbers: the field before the first `|`.
     */
    private fun parseKeyGenerations(keyring: String): List<Int> =
        keyring
            .trim()
            .lines()
            .filter { it.isNotBlank() }
            .mapNotNull { it.substringBefore('|').trim().toIntOrNull() }

    /**
     * Pull every distinct `key_version` out of the `secret_values` COPY text.
     * Empty when the manifest, the table or the column is missing.
     */
    private fun collectKeyVersions(
        manifestJson: String?,
        secretCopy: String?,
    ): Set<Int> {
        // Both texts are needed, because the manifest gives the column position and the copy text
        // gives the values; malformed manifest JSON also yields an empty set.
        if (manifestJson == null || secretCopy == null) return emptySet()
        val manifest =
            runCatching { JSON.decodeFromString(ClusterDump.Manifest.serializer(), manifestJson) }
                .getOrNull() ?: return emptySet()
        val table = manifest.tables.firstOrNull { it.name == SECRET_TABLE } ?: return emptySet()
        val keyVersionIndex = table.columns.indexOf(KEY_VERSION_COLUMN).takeIf { it >= 0 } ?: return emptySet()
        // Example: columns [id, key_version, value] give index 1, so the row "7\t3\tabc"
        // contributes 3; short rows or fields that are not integers are skipped.
        return secretCopy.lineSequence()
            .filter { it.isNotBlank() }
            .mapNotNull { line -> line.split('\t').getOrNull(keyVersionIndex)?.trim()?.toIntOrNull() }
            .toSet()
    }

    /** Extract to [dest] and return the dump directory, the keyring and the generations it lacks. */
    private fun extractAll(
        file: File,
        passphrase: String,
        dest: File,
    ): Extracted {
        val (header, plain) = readDecrypted(file, passphrase)
        // Dump entries land in dest/dump with the "dump/" prefix stripped.
        val dumpDir = File(dest, "dump").apply { mkdirs() }
        var keyring: String? = null
        val entryNames = ArrayList<String>()
        ZipInputStream(ByteArrayInputStream(plain)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                entryNames.add(entry.name)
                when {
                    entry.name == KEYRING_FILE -> {
                        keyring = String(zip.readBytes(), Charsets.UTF_8)
                    }
                    // Directory entries are skipped, and the keyring is kept in memory rather than
                    // written to disk.
                    entry.name.startsWith(DUMP_DIR_PREFIX) && !entry.isDirectory -> {
                        val out = File(dumpDir, entry.name.removePrefix(DUMP_DIR_PREFIX))
                        // Entry names come from the archive: never write outside dumpDir.
                        if (out.canonicalPath.startsWith(dumpDir.canonicalPath + File.separator)) {
                            BufferedOutputStream(FileOutputStream(out), 8192)
                                .use { stream -> zip.copyTo(stream) }
                        }
                    }
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
        // The stranded check reads manifest.json and secret_values.copy from disk, so only files
        // that were actually extracted count.
        val generations = keyring?.let { parseKeyGenerations(it) }.orEmpty()
        // The manifest and the secret rows are read back from the extracted files.
        return Extracted(
            header = header,
            dumpDir = dumpDir,
            keyring = keyring,
            keyringPresent = entryNames.contains(KEYRING_FILE),
            strandedGenerations =
                (
                    collectKeyVersions(
                        File(dumpDir, "manifest.json").takeIf { it.isFile }?.readText(),
                        File(dumpDir, "secret_values.copy").takeIf { it.isFile }?.readText(),
                    ) - generations.toSet()
                ).sorted(),
        )
    }

    private fun writeDumpZip(
        out: OutputStream,
        dumpDir: File,
        keyring: String,
    ) {
        // Only finished, never closed: closing the zip would close the encryption stream beneath it.
        val zip = ZipOutputStream(out)
        // listFiles() order is unspecified; sort by name so the same dump gives the same entry order.
        (dumpDir.listFiles() ?: emptyArray())
            .sortedBy { it.name }
            .forEach { file ->
                if (file.isFile) {
                    zip.putNextEntry(ZipEntry(DUMP_DIR_PREFIX + file.name))
                    BufferedInputStream(FileInputStream(file), 8192).use { input -> input.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        // The keyring is always the last entry, after all dump files.
        zip.putNextEntry(ZipEntry(KEYRING_FILE))
        zip.write(keyring.toByteArray(Charsets.UTF_8))
        zip.closeEntry()
        // finish writes the zip's central directory; without it the decrypted zip could not be
        // walked.
        zip.finish()
    }

    private fun indexOfByte(
        bytes: ByteArray,
        start: Int,
        target: Byte,
    ): Int {
        // Returns the first index at or after start holding target, or -1 if there is none.
        for (i in start until bytes.size) if (bytes[i] == target) return i
        return -1
    }

    /**
     * The cleartext header, stored unencrypted ahead of the sealed zip.
     */
    @Serializable
    data class Header(
        val format: Int,
        val kdf: Int,
        val salt: String,
        val takenAt: Long,
        val pgMajor: Int,
        val burrowVersion: String,
    )

    /**
     * A decrypted archive, extracted to disk.
     */
    data class Extracted(
        val header: Header,
        val dumpDir: File,
        /** The keyring text as read from the archive. */
        val keyring: String?,
        val keyringPresent: Boolean,
        /** Generations this backup's rows seal under but its keyring is missing, ascending. */
        val strandedGenerations: List<Int>,
    ) {
        /**
         * True only when the archive had a keyring entry and no row seals under a generation that
         * the keyring lacks.
         */
        val keyringComplete: Boolean get() = keyringPresent && strandedGenerations.isEmpty()
    }

    data class Opened(
        val header: Header,
        val entries: List<String>,
        val keyringPresent: Boolean,
        val tables: Int,
        /**
         * The key generations the keyring carries, ascending.
         */
        val keyGenerations: List<Int> = emptyList(),
        /**
         * Generations this backup's rows seal under but its keyring does not carry, ascending.
         */
        val strandedGenerations: List<Int> = emptyList(),
    ) {
        /**
         * Same rule as Extracted.keyringComplete, from the counts gathered by openFully.
         */
        val keyringComplete: Boolean get() = keyringPresent && strandedGenerations.isEmpty()
    }

    /**
     * At most two opens or extractions at once, each of which can hold an archive of up to 256 MiB
     * plus its decrypted contents in memory.
     */
    private val OPEN_PERMITS = Semaphore(2)

    /** Largest archive file that is read into memory. */
    private const val MAX_ARCHIVE_BYTES: Long = 256L * 1024 * 1024

    /** The table whose rows carry the key version. */
    private const val SECRET_TABLE = "secret_values"

    /** The column naming which key generation seals a row. */
    private const val KEY_VERSION_COLUMN = "key_version"

    private fun configureJson(b: JsonBuilder) {
        // encodeDefaults writes every header field, and ignoreUnknownKeys lets a header or
        // manifest with extra fields still decode.
        b.encodeDefaults = true
        b.ignoreUnknownKeys = true
    }
}
