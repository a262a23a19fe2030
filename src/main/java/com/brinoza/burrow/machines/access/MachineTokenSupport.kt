package com.brinoza.burrow.machines.access

import com.brinoza.security.ip.CidrBlock
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import org.slf4j.LoggerFactory

/** Pure CIDR/regex/name helpers for machine tokens; side-effect free, easily testable. */
object MachineTokenSupport {
  private val LOG = LoggerFactory.getLogger(MachineTokenSupport::class.java)
  const val DEFAULT_TIMEOUT_MS: Long = 100L
  private const val EPHEMERAL_PREFIX = "eph-"
  private const val EPHEMERAL_LENGTH = 7
  private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"
  private val RANDOM = SecureRandom()
  private val UUID_LENGTH_PATTERN = Regex("\\{uuid(\\d+)}")
  private val UUID_PATTERN = Regex("\\{uuid}")

  /** A null CIDR means no constraint; an unparseable one matches nothing. */
  fun matchesCidr(cidr: String?, value: String?): Boolean =
    if (cidr == null) true else CidrBlock.parse(cidr)?.contains(value) ?: false

  /** Regex match with ReDoS timeout; null pattern matches all. */
  fun matchesWithin(
    pattern: String?,
    input: String?,
    timeoutMs: Long = DEFAULT_TIMEOUT_MS,
  ): Boolean =
    pattern?.let {
      // A timeout denies; null input is matched as an empty string.
      safeRegexMatch(pattern, input?.trim().orEmpty(), timeoutMs) ?: return@let false
    } ?: true

  /** Trims and expands `{uuid}` placeholders; null or blank means ephemeral `eph-` plus 7 random chars. */
  fun resolveName(rawName: String?): String =
    rawName?.trim()?.takeIf { it.isNotBlank() }?.let { expandUuidPlaceholders(it) }
      ?: (EPHEMERAL_PREFIX + random(EPHEMERAL_LENGTH))

  /** Expands `{uuid}` (8 chars) and `{uuidN}` (N clamped to 4..32), capped at 255. */
  fun expandUuidPlaceholders(name: String): String =
    UUID_LENGTH_PATTERN.replace(name) { m -> random(m.groupValues[1].toIntOrNull()?.coerceIn(4, 32) ?: 8) }
      .replace(UUID_PATTERN) { random(8) }
      .take(255)

  private fun random(length: Int): String = (1..length).map { ALPHABET[RANDOM.nextInt(ALPHABET.length)] }.joinToString("")

  /** ReDoS guard: runs regex in a thread with timeout; null if timed out, true/false on success. */
  fun safeRegexMatch(
    pattern: String,
    input: String,
    timeoutMs: Long = DEFAULT_TIMEOUT_MS,
  ): Boolean? {
    // join(0) would wait forever, so a zero or negative timeout is raised to 1 ms.
    val ms = timeoutMs.coerceAtLeast(1L)
    val result = AtomicReference<Boolean?>(null)
    val text = InterruptibleCharSequence(input)
    val t = Thread { runRegexMatch(result, pattern, text) }
    // Daemon, so a matcher that never reaches an interrupt check cannot keep the JVM alive.
    t.isDaemon = true
    t.name = "machine-token-regex"
    t.start()
    t.join(ms)
    // Still running means the match timed out; returning null lets callers tell this apart from a
    // non-match.
    if (t.isAlive) {
      t.interrupt()
      t.join(50)
      LOG.warn("hostname pattern exceeded {}ms, denying", ms)
      return null
    }
    return result.get()
  }

  /** Lets a long-running matcher stop once its thread is interrupted on timeout. */
  private class InterruptibleCharSequence(private val delegate: CharSequence) : CharSequence {
    override val length: Int
      get() = delegate.length

    override fun get(index: Int): Char {
      // interrupted() also clears the flag. The checked exception is wrapped because get cannot
      // throw it; runRegexMatch maps it back to null.
      if (Thread.interrupted()) throw RuntimeException(InterruptedException("regex interrupted"))
      return delegate[index]
    }

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
      InterruptibleCharSequence(delegate.subSequence(startIndex, endIndex))

    override fun toString(): String = delegate.toString()
  }

  private fun runRegexMatch(
    result: AtomicReference<Boolean?>,
    pattern: String,
    text: InterruptibleCharSequence,
  ) {
    try {
      // find() accepts a match anywhere in the input unless the pattern anchors itself.
      result.set(Pattern.compile(pattern).matcher(text).find())
    } catch (e: RuntimeException) {
      // An interrupt reports null (timeout); any other runtime failure, such as an invalid
      // pattern, reports false.
      result.set(if (e.cause is InterruptedException) null else false)
    } catch (e: Exception) {
      result.set(false)
    }
  }
}
