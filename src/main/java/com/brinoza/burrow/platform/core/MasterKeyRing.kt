package com.brinoza.burrow.platform.core

import com.brinoza.challenge.KeyWrapper
import com.brinoza.challenge.RandomTokens
import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock

/**
 * The deployment master-key keyring — one persisted secret per version, held together so the
 * process can read any version it still holds. On disk it is a single text file:
 *
 *  * **`master.key`** — every version's base64 32-byte secret, one `<version>|<base64>` line each,
 *    written with mode `600`.
 *
 * Only the highest version is current and [currentKey] hands it out. [rotate] adds a fresh secret
 * as the next version, persists it, and lets the caller re-encrypt through its `rewrap` callback;
 * only when that succeeds are the older secrets dropped and zeroed. An **env-supplied** key
 * ([source] = [KeySource.ENVIRONMENT]) has no keyring file to rotate — [rotate] returns
 * [RotationResult.NotRotatable].
 *
 * [currentKey] / [findKey] hand out **copies**, made under the READ lock so a rotation never zeroes
 * a secret mid-copy, and [withCipher] works on a private copy of the current secret that is zeroed
 * when it returns.
 */
class MasterKeyRing private constructor(
  keys: Map<Int, ByteArray>,
  version: Int,
  /** How this deployment sources its key. Only [KeySource.MANAGED] keeps one for rotation. */
  val source: KeySource,
  /** The managed keyring file — present only for [KeySource.MANAGED], where [rotate] persists. */
  private val file: File?,
) {
  /** The key set plus the version it shows, published as one immutable reference so [currentKey]
   *  and [findKey] never read a torn pair across a concurrent [rotate]'s swap. */
  private class KeySnapshot(val keys: Map<Int, ByteArray>, val version: Int)

  /**
   * The map is copied but the secret arrays are shared, and the whole snapshot is swapped in one
   * volatile write so readers see either the old pair or the new one.
   */
  @Volatile private var snapshot = KeySnapshot(keys.toMap(), version)
  private val lock = ReentrantReadWriteLock()

  /** The current master version — the one [currentKey] hands out. */
  fun currentVersion(): Int = snapshot.version

  /**
   * A fresh copy of the current master secret as a [KeyWrapper] — zeroize it (or let it drop) when
   * done.
   */
  fun currentKey(): KeyWrapper = withReadLock {
    // Read the snapshot once so the version and the key lookup come from the same pair. The read
    // lock keeps a finishing [rotate] from zeroing the secret while it is copied.
    val s = snapshot
    KeyWrapper(s.keys.getValue(s.version).copyOf(), s.version)
  }

  /**
   * Runs [block] with a fresh copy of the current secret (see [currentKey]) while holding the READ
   * lock, so it never overlaps a [rotate].
   */
  fun <T> withCurrentKey(block: (KeyWrapper) -> T): T = withReadLock { block(currentKey()) }

  /** A fresh copy of the secret behind [version], or `null` when this ring does not hold it —
   *  never held or already dropped on rotation. */
  fun findKey(version: Int): KeyWrapper? = withReadLock {
    snapshot.keys[version]?.let { KeyWrapper(it.copyOf(), version) }
  }

  /** Whether this keyring is managed and therefore rotatable — only `MANAGED`; an env-supplied key
   *  returns `false`. */
  fun isManaged(): Boolean = source == KeySource.MANAGED

  /** Stable, non-sensitive identifier for the current master key: the first 8 bytes of its
   *  SHA-256 as hex. */
  fun fingerprint(): String = withReadLock {
    val s = snapshot
    val digest = MessageDigest.getInstance("SHA-256")
      .digest(s.keys.getValue(s.version))
    // Masking to 0..255 makes every byte exactly two hex digits, so 8 bytes give 16 characters.
    digest.take(8).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
  }

  /** Every held secret as `<version>|<base64>` lines sorted by version — the keyring file's
   *  format. */
  fun exportKeys(): String = withReadLock {
    snapshot.keys.entries
      .sortedBy { it.key }
      .joinToString("\n") { (version, key) ->
        "$version|${Base64.getEncoder().encodeToString(key)}"
      }
  }

  /** Outcome of [rotate]. */
  sealed interface RotationResult {
    /** Keys rotated to [newVersion]; `rewrap` succeeded, so the older keys were dropped and the
     *  persisted keyring holds only the new version. */
    data class Rotated(val newVersion: Int) : RotationResult

    /** Rotation invoked on a non-MANAGED ring — no managed keyring exists to rotate. */
    data object NotRotatable : RotationResult

    /** `rewrap` returned `false`. Old keys KEPT next to the new version; try again later. */
    data object Failed : RotationResult
  }

  /**
   * Adds a fresh secret as the next version of a MANAGED keyring, persists it, and calls [rewrap]
   * with the new version. When [rewrap] returns `true` the older secrets are dropped from the file
   * and from memory and zeroed; when it returns `false` they are kept and [RotationResult.Failed]
   * is returned. An env-supplied ring returns [RotationResult.NotRotatable].
   */
  fun rotate(rewrap: (Int) -> Boolean): RotationResult {
    val managedFile = file
    if (source != KeySource.MANAGED || managedFile == null) return RotationResult.NotRotatable
    // A read hold cannot be upgraded, so the caller's read holds are released first; the write lock
    // then excludes every reader for the whole rotation, including `rewrap`.
    val readHolds = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
    // A thread already holding the write lock may also take read holds, so nothing is released in
    // that case.
    repeat(readHolds) { lock.readLock().unlock() }
    lock.writeLock().withLock {
      try {
        val old = snapshot
        // The next version is always one above the highest held; with versions 1 and 3 held, the
        // next is 4.
        val newVersion = old.version + 1
        val keys = old.keys + (newVersion to RandomTokens.generateBytes(MASTER_KEY_BYTES))
        // Both old and new secrets go to disk before anything else changes, so a crash here still
        // leaves every version needed to read existing data.
        writeKeys(managedFile, keys)
        // The new version is published before rewrap, so rewrap on this thread can reach it
        // through currentKey, findKey or withCipher; the write lock admits this thread's own read
        // holds.
        snapshot = KeySnapshot(keys, newVersion)
        // On false or a throw, the file and memory keep every version with the new one current,
        // and nothing is zeroed.
        if (!rewrap(newVersion)) return RotationResult.Failed
        val current = keys.getValue(newVersion)
        // The file is trimmed to the new version before memory is, so a failed write leaves both
        // views holding the old versions.
        writeKeys(managedFile, mapOf(newVersion to current))
        snapshot = KeySnapshot(mapOf(newVersion to current), newVersion)
        // This only zeroes arrays held by the previous snapshot; the new secret is a separate
        // array, and copies already handed out are untouched.
        old.keys.values.forEach { it.fill(0) }
        return RotationResult.Rotated(newVersion)
      } finally {
        // Restore the caller's read holds before the write lock is released, also when `rewrap`
        // throws.
        repeat(readHolds) { lock.readLock().lock() }
      }
    }
  }

  /**
   * Re-wraps [wrappedKey] from [wrapperVersion] to [masterVersion] via [KeyWrapper.rewrapKey]; throws
   * when the ring does not hold either version.
   */
  fun rewrapKey(wrappedKey: ByteArray, wrapperVersion: Int, masterVersion: Int): ByteArray {
    val s = snapshot
    val rotatingFrom = KeyWrapper(
      s.keys[wrapperVersion]?.copyOf()
        ?: error("no master-key generation $wrapperVersion held"),
      wrapperVersion,
    )
    val rotatingTo = s.keys[masterVersion]
      ?: error("no master-key generation $masterVersion held")
    return rotatingFrom.rewrapKey(wrappedKey, rotatingTo)
  }

  /**
   * Runs [block] while this ring holds the READ lock — the same lock [withCurrentKey] takes and
   * [rotate] takes for writing, so [block] never overlaps a rotation.
   */
  fun <T> withReadLock(block: () -> T): T = lock.read(block)

  /**
   * Runs [block] under the ring's READ lock with the current version and a function that applies
   * [KeyWrapper.rewrapKey] of a given wrapper to data and a private copy of the current secret.
   * The copy is filled with zeros when [block] returns or throws.
   */
  fun <T> withCipher(block: ((KeyWrapper, ByteArray) -> ByteArray, Int) -> T): T = withReadLock {
    val s = snapshot
    // Work on a copy so the zeroing below never touches the held secret.
    val current = s.keys.getValue(s.version).copyOf()
    try {
      block({ wrapper, data -> wrapper.rewrapKey(data, current) }, s.version)
    } finally {
      current.fill(0)
    }
  }

  private fun writeKeys(file: File, keys: Map<Int, ByteArray>) {
    val content = keys.entries.sortedBy { it.key }.joinToString("\n") { (version, key) ->
      "$version|${Base64.getEncoder().encodeToString(key)}"
    }
    // The temp file sits in the same directory so the rename can be atomic; ATOMIC_MOVE throws
    // when that is not possible.
    val temp = File(file.parentFile, "${file.name}.tmp")
    val permissions = PosixFilePermissions.fromString("rw-------")
    // The file is emptied and restricted before the secrets go in. Filesystems without POSIX
    // permissions fail here, and only that failure is ignored.
    temp.writeText("")
    try {
      Files.setPosixFilePermissions(temp.toPath(), permissions)
    } catch (e: UnsupportedOperationException) {
      // no POSIX permissions on this filesystem
    }
    temp.writeText(content)
    // The content is flushed to disk before the rename, so a crash cannot leave the final name
    // pointing at unwritten data.
    FileChannel.open(temp.toPath(), StandardOpenOption.WRITE).use { it.force(true) }
    Files.move(
      temp.toPath(),
      file.toPath(),
      StandardCopyOption.REPLACE_EXISTING,
      StandardCopyOption.ATOMIC_MOVE,
    )
    runCatching { Files.setPosixFilePermissions(file.toPath(), permissions) }
    file.parentFile?.let { parent ->
      runCatching {
        // Syncing the directory persists the rename itself; platforms that cannot open a directory
        // skip this.
        FileChannel.open(parent.toPath(), StandardOpenOption.READ).use { it.force(true) }
      }
    }
  }

  companion object {
    private const val MASTER_KEY_BYTES = 32
    private const val KEY_FILE_NAME = "master.key"

    /**
     * Opens the keyring, sourcing the master key along a single precedence chain:
     *
     *  1. **`BURROW_MASTER_KEY`** ([envKey], a base64 32-byte key) → [KeySource.ENVIRONMENT]. A
     *     keyring file in [dataDir] is then ignored.
     *  2. **Else an existing keyring file** (`master.key`) → [KeySource.MANAGED]; every version
     *     loads and the highest one is current.
     *  3. **Else** → [KeySource.MANAGED]; a fresh version-1 secret is generated,
     *     persisted to the keyring file, and returned.
     */
    fun open(
      envKey: String?,
      dataDir: String,
    ): MasterKeyRing {
      // A blank value counts as absent and falls through to the keyring file.
      if (!envKey.isNullOrBlank()) {
        // Invalid base64 throws IllegalArgumentException here.
        val supplied = Base64.getDecoder().decode(envKey.trim())
        require(supplied.size == MASTER_KEY_BYTES) {
          "BURROW_MASTER_KEY must be base64 of exactly $MASTER_KEY_BYTES bytes"
        }
        return MasterKeyRing(mapOf(1 to supplied), 1, KeySource.ENVIRONMENT, null)
      }
      val file = File(dataDir, KEY_FILE_NAME)
      if (file.exists()) {
        val keys = readKeyFile(file)
        // readKeyFile rejects an empty file, so max() always has a value.
        return MasterKeyRing(keys, keys.keys.max(), KeySource.MANAGED, file)
      }
      file.parentFile?.mkdirs()
      val keys = mapOf(1 to RandomTokens.generateBytes(MASTER_KEY_BYTES))
      // If persisting throws, no ring is returned and the next open generates a fresh secret.
      return MasterKeyRing(keys, 1, KeySource.MANAGED, file).also { it.writeKeys(file, keys) }
    }

    /** Parses every `<version>|<base64>` line of the keyring file into version → decoded 32-byte
     *  secret; rejects malformed lines and an empty file. */
    private fun readKeyFile(file: File): Map<Int, ByteArray> =
      file
        .readText()
        .trim()
        .lines()
        .filter { it.isNotBlank() }
        .associate { line ->
          val parts = line.split("|", limit = 2)
          // With limit 2, an extra '|' stays in the key part and fails base64 decoding.
          require(parts.size == 2) { "corrupt master key file" }
          val version = parts[0].toIntOrNull() ?: error("corrupt master key file (version)")
          val key = Base64.getDecoder().decode(parts[1])
          require(key.size == MASTER_KEY_BYTES) { "corrupt master key file (key size)" }
          // A repeated version keeps its last line.
          version to key
        }.also { keys -> require(keys.isNotEmpty()) { "empty master key file" } }
  }
}
