package com.brinoza.ratelimit

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Escalating rate limiter with violation counting and lockout management.
 *
 * Violations are tracked in memory per key within the policy's violation window.
 * Reaching the soft threshold returns the soft action; reaching the hard threshold
 * applies and returns the hard action. Lockouts are kept in memory and, when
 * persistent, also in the optional [LockoutStore].
 */
class EscalationManager(
    private val store: LockoutStore? = null,
    private val maxViolationsPerKey: Int = 1000,
) {
    private val violationTimes = ConcurrentHashMap<String, MutableList<Long>>()

    private val lockouts = ConcurrentHashMap<String, LockoutInfo>()
    private val logger = LoggerFactory.getLogger(EscalationManager::class.java)

    /**
     * Record a rate-limit violation for the given key.
     * Returns the escalation action if escalation thresholds are exceeded.
     */
    fun recordViolation(key: String, rule: RateLimitPolicy): EscalationAction? {
        // Without an escalation policy, violations are not recorded at all.
        val escalation = rule.escalation ?: return null
        val now = System.currentTimeMillis()

        // Each key's list doubles as its own lock for every read-modify step below.
        val times = violationTimes.computeIfAbsent(key) { mutableListOf() }
        synchronized(times) {
            times.add(now)
            // Prune entries outside the violation window
            val windowStart = now - escalation.violationWindowMs
            times.removeAll { it < windowStart }
            // Cap array size to prevent memory exhaustion
            if (times.size > maxViolationsPerKey) {
                // Halves rather than trims to the cap, so this copy runs rarely; with a cap of
                // 1000, reaching 1001 entries keeps the newest 500.
                val kept = times.takeLast(maxViolationsPerKey / 2)
                times.clear()
                times.addAll(kept)
            }
        }

        val count = times.size
        logger.debug("Violation recorded for $key: count=$count, softThreshold=${escalation.softThreshold}, hardThreshold=${escalation.hardThreshold}")

        // Hard is tested first, so it wins when both thresholds are reached.
        return when {
            count >= escalation.hardThreshold -> {
                applyAction(key, escalation.hardAction)
                escalation.hardAction
            }
            count >= escalation.softThreshold -> escalation.softAction
            else -> null
        }
    }

    /**
     * Check if a key is currently locked out.
     */
    fun getActiveLockout(key: String): LockoutInfo? {
        // Check in-memory first
        val now = System.currentTimeMillis()
        val local = lockouts[key]
        if (local != null) {
            if (now < local.expiresAtMs) {
                // Recomputed because remainingMs is stored as the full duration at creation.
                return local.copy(remainingMs = local.expiresAtMs - now)
            } else {
                // An expired in-memory entry is dropped here, then the store is still consulted.
                lockouts.remove(key)
            }
        }

        // Check store if available
        if (store != null) {
            val stored = store.find(key)
            if (stored != null && now < stored.expiresAtMs) {
                return stored.copy(remainingMs = stored.expiresAtMs - now)
            }
        }

        return null
    }

    /**
     * Add a lockout for a key.
     */
    fun addLockout(key: String, durationMs: Long, reason: String, persistent: Boolean = false) {
        val now = System.currentTimeMillis()
        // Saturates, so a ban's duration (measured against an earlier clock read) never wraps
        // negative.
        val expiresAtMs = if (durationMs > Long.MAX_VALUE - now) Long.MAX_VALUE else now + durationMs
        val info = LockoutInfo(
            key = key,
            expiresAtMs = expiresAtMs,
            expiresAt = Instant.ofEpochMilli(expiresAtMs),
            remainingMs = durationMs,
            reason = reason,
        )
        lockouts[key] = info

        // Non-persistent lockouts exist only in this map.
        if (persistent && store != null) {
            store.save(info)
        }

        logger.info("Lockout added for $key: ${durationMs}ms, reason=$reason, persistent=$persistent")
    }

    /**
     * Remove a lockout.
     */
    fun removeLockout(key: String) {
        lockouts.remove(key)
        store?.remove(key)
        logger.info("Lockout removed for $key")
    }

    /**
     * Clear violations for a key.
     */
    fun clearViolations(key: String) {
        violationTimes.remove(key)
        logger.info("Violations cleared for $key")
    }

    /**
     * Get violation count for a key.
     */
    fun getViolationCount(key: String): Int {
        // Entries are pruned only on the next violation or purge, so this may count ones outside
        // the window.
        return violationTimes[key]?.size ?: 0
    }

    /**
     * Get all active lockouts.
     */
    fun getActiveLockouts(): List<LockoutInfo> {
        val now = System.currentTimeMillis()
        val lockouts = mutableListOf<LockoutInfo>()

        // In-memory lockouts
        this.lockouts.forEach { (_, info) ->
            if (now < info.expiresAtMs) {
                lockouts.add(info.copy(remainingMs = info.expiresAtMs - now))
            }
        }

        // Store lockouts
        store?.findAll()?.forEach { info ->
            if (now < info.expiresAtMs && lockouts.none { it.key == info.key }) {
                lockouts.add(info.copy(remainingMs = info.expiresAtMs - now))
            }
        }

        return lockouts
    }

    /**
     * Clean up expired violations and lockouts.
     */
    fun purgeExpired() {
        val now = System.currentTimeMillis()

        // Clean expired lockouts
        lockouts.entries.removeIf { now >= it.value.expiresAtMs }
        store?.let { s ->
            s.findAll().filter { now >= it.expiresAtMs }.forEach { s.remove(it.key) }
        }

        // Clean old violations (older than 1 hour)
        val cutoff = now - 3600000
        violationTimes.values.forEach { times ->
            synchronized(times) { times.removeAll { it < cutoff } }
        }
        // Runs after pruning so keys emptied above are removed too.
        violationTimes.entries.removeIf { it.value.isEmpty() }
    }

    /**
     * Start background cleanup coroutine.
     */
    fun scheduleCleanup(scope: CoroutineScope, intervalMs: Long = 3600000) {
        scope.launch {
            while (isActive) {
                // Waits first, so the first purge happens one interval after start.
                delay(intervalMs)
                // Catching here keeps the loop running after a failed purge.
                try {
                    purgeExpired()
                } catch (e: Exception) {
                    logger.warn("Escalation cleanup failed (non-fatal): {}", e.message)
                }
            }
        }
    }

    private fun applyAction(key: String, action: EscalationAction) {
        when (action) {
            is EscalationAction.Lockout -> {
                addLockout(key, action.durationMs, "Escalation: too many violations", persistent = true)
            }
            is EscalationAction.Ban -> {
                // Chosen so now + duration in addLockout reaches Long.MAX_VALUE, where it saturates.
                addLockout(key, Long.MAX_VALUE - System.currentTimeMillis(), "Banned: extreme abuse", persistent = true)
                logger.warn("PERMANENT BAN triggered for $key")
            }
            is EscalationAction.AlertOnly -> {
                logger.warn("Alert (${action.severity}): Hard threshold reached for $key")
            }
            is EscalationAction.Delay,
            is EscalationAction.RequireCaptcha -> { /* nothing to apply */ }
        }
    }
}
