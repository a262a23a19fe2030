/*
 * Counts allowed, rejected and escalated rate-limit decisions, both in totals and per policy, key
 * or type, and reports them as a structured snapshot or as Prometheus text. Callers report each
 * decision through the record methods. snapshot and exportPrometheus only read the counters, and
 * reset clears them all. Counters are atomics held in concurrent maps, while the deque of recent
 * rejections is only touched inside synchronized(lock). Per-key rejection counts are cleared when
 * a rejection arrives more than five minutes after the current window began.
 */
package com.brinoza.ratelimit

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import org.slf4j.LoggerFactory

class RateLimitMetrics {
    private val log = LoggerFactory.getLogger(RateLimitMetrics::class.java)

    private val allowedTotal = AtomicLong(0)
    private val rejectedTotal = AtomicLong(0)
    private val allowedByPolicy = ConcurrentHashMap<String, AtomicLong>()
    private val rejectedByPolicy = ConcurrentHashMap<String, AtomicLong>()
    /**
     * Per-key counts feed topOffenders and cover only the current window, unlike the policy
     * counters, which keep growing until reset.
     */
    private val rejectionsByKey = ConcurrentHashMap<String, AtomicLong>()
    private var windowStart = System.currentTimeMillis()
    /**
     * Five minutes: 5 * 60 * 1000 = 300000 ms.
     */
    private val windowMillis = 5 * 60 * 1000L
    private val escalationsByType = ConcurrentHashMap<String, AtomicLong>()
    /**
     * ArrayDeque is not thread-safe, so every read and write of it goes through lock.
     */
    private val recentEvents = ArrayDeque<RejectionRecord>(100)

    private val lock = Any()

    fun recordAllowed(policy: String) {
        allowedTotal.incrementAndGet()
        allowedByPolicy.computeIfAbsent(policy) { AtomicLong() }.incrementAndGet()
    }

    fun recordRejected(policy: String, key: String, reason: String) {
        rejectedTotal.incrementAndGet()
        rejectedByPolicy.computeIfAbsent(policy) { AtomicLong() }.incrementAndGet()
        // Expiry runs before the increment, so the first rejection after a window ends starts the
        // new window with a count of 1.
        expireWindow()
        rejectionsByKey.computeIfAbsent(key) { AtomicLong() }.incrementAndGet()

        // Keeps only the 100 most recent rejections
        synchronized(lock) {
            if (recentEvents.size >= 100) recentEvents.removeFirst()
            recentEvents.addLast(RejectionRecord(Instant.now(), policy, key, reason))
        }
    }

    fun recordEscalation(type: String, key: String) {
        escalationsByType.computeIfAbsent(type) { AtomicLong() }.incrementAndGet()
        log.info("Escalation triggered: type={}, key={}", type, key)
    }

    fun snapshot(): MetricsSnapshot {
        val total = allowedTotal.get() + rejectedTotal.get()
        // Example: 30 allowed and 10 rejected give 10 / 40 = 0.25. With no traffic the rate is 0.0
        // rather than a division by zero.
        val rejectionRate = if (total > 0) rejectedTotal.get().toDouble() / total else 0.0

        // The union of both key sets means a policy seen in only one map still appears, with 0 for
        // the side it lacks.
        val byPolicy = (allowedByPolicy.keys + rejectedByPolicy.keys).associateWith { policy ->
            PolicyMetrics(
                allowedByPolicy[policy]?.get() ?: 0,
                rejectedByPolicy[policy]?.get() ?: 0
            )
        }

        // Entries are sorted by current count, highest first, and capped at 10.
        val topOffenders = rejectionsByKey.entries
            .sortedWith(compareByDescending<Map.Entry<String, AtomicLong>> { it.value.get() })
            .take(10)
            .map { OffenderMetrics(key = it.key, rejectionCount = it.value.get()) }

        val escalations = escalationsByType.mapValues { it.value.get() }

        // The list is copied under the lock, so later rejections cannot change the snapshot.
        val recent = synchronized(lock) { recentEvents.toList() }

        return MetricsSnapshot(
            totalAllowed = allowedTotal.get(),
            totalRejected = rejectedTotal.get(),
            rejectionRate = rejectionRate,
            byPolicy = byPolicy,
            topOffenders = topOffenders,
            escalations = escalations,
            recentRejections = recent
        )
    }

    /**
     * Each metric gets HELP and TYPE lines, then either a single sample or one sample per label
     * value. Per-key counts and recent rejections are not exported.
     */
    fun exportPrometheus(): String = buildString {
        appendLine("# HELP rate_limit_allowed_total Total allowed requests")
        appendLine("# TYPE rate_limit_allowed_total counter")
        appendLine("rate_limit_allowed_total ${allowedTotal.get()}")

        appendLine("# HELP rate_limit_rejected_total Total rejected requests")
        appendLine("# TYPE rate_limit_rejected_total counter")
        appendLine("rate_limit_rejected_total ${rejectedTotal.get()}")

        appendLine("# HELP rate_limit_allowed_by_policy Allowed requests by policy")
        appendLine("# TYPE rate_limit_allowed_by_policy counter")
        allowedByPolicy.forEach { (policy, count) ->
            appendLine("rate_limit_allowed_by_policy{policy=\"$policy\"} ${count.get()}")
        }

        appendLine("# HELP rate_limit_rejected_by_policy Rejected requests by policy")
        appendLine("# TYPE rate_limit_rejected_by_policy counter")
        rejectedByPolicy.forEach { (policy, count) ->
            appendLine("rate_limit_rejected_by_policy{policy=\"$policy\"} ${count.get()}")
        }

        appendLine("# HELP rate_limit_escalations_total Escalation events by type")
        appendLine("# TYPE rate_limit_escalations_total counter")
        escalationsByType.forEach { (type, count) ->
            appendLine("rate_limit_escalations_total{type=\"$type\"} ${count.get()}")
        }
    }

    fun reset() {
        allowedTotal.set(0)
        rejectedTotal.set(0)
        allowedByPolicy.clear()
        rejectedByPolicy.clear()
        rejectionsByKey.clear()
        escalationsByType.clear()
        synchronized(lock) { recentEvents.clear() }
    }

    // Drops the per-key counts once the current window has elapsed
    private fun expireWindow() {
        val now = System.currentTimeMillis()
        // The test is strictly greater, so a rejection exactly 300000 ms after windowStart still
        // counts in the old window.
        if (now - windowStart > windowMillis) {
            rejectionsByKey.clear()
            windowStart = now
        }
    }
}
