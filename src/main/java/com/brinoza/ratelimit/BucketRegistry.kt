package com.brinoza.ratelimit

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Registry for managing rate limiter buckets with automatic cleanup.
 *
 * Stores per-key (IP, token, user) buckets and periodically evicts idle buckets
 * to prevent memory leaks in long-running applications.
 *
 * ## Thread Safety
 * All methods are thread-safe. Uses ConcurrentHashMap internally.
 *
 * ## Memory Management
 * Buckets are evicted when:
 * - Idle longer than [idleTimeoutMs]
 * - Registry exceeds [maxBuckets] (LRU eviction)
 */
class BucketRegistry(
    private val idleTimeoutMs: Long = 300_000,   // 5 min default
    private val sweepIntervalMs: Long = 60_000,  // 1 min default
    private val maxBuckets: Int = 100_000, // Max 100k buckets
) {
    private val log = LoggerFactory.getLogger(BucketRegistry::class.java)
    private val buckets = ConcurrentHashMap<String, Limiter>()

    // Metrics
    private val hits = AtomicLong(0)
    private val misses = AtomicLong(0)
    private val evictions = AtomicLong(0)
    private val creations = AtomicLong(0)

    private var evictionJob: kotlinx.coroutines.Job? = null

    /**
     * Gets or creates a bucket for the given key.
     *
     * @param key Unique identifier (IP, token, user ID, etc.)
     * @param factory Factory to create bucket if not exists
     * @return The rate limiter bucket
     */
    fun getOrCreate(
        key: String,
        factory: () -> Limiter
    ): Limiter {
        val existing = buckets[key]
        if (existing != null) {
            hits.incrementAndGet()
            return existing
        }

        misses.incrementAndGet()

        // Check capacity before creating
        if (buckets.size >= maxBuckets) {
            log.warn("Bucket registry at capacity ($maxBuckets), forcing eviction")
            // The size check and the insert are separate steps, so concurrent misses can each pass
            // the check and the map can briefly hold more than maxBuckets.
            forceEvict()
        }

        // computeIfAbsent runs the factory at most once per key, so creations counts only buckets
        // actually built, while concurrent misses on one key each count a miss.
        return buckets.computeIfAbsent(key) {
            createBucket(factory)
        }
    }

    /**
     * Looks up an existing bucket without creating one.
     */
    fun lookup(key: String): Limiter? {
        val bucket = buckets[key]
        if (bucket != null) {
            hits.incrementAndGet()
        } else {
            misses.incrementAndGet()
        }
        return bucket
    }

    /**
     * Removes a specific bucket.
     */
    fun remove(key: String): Limiter? = buckets.remove(key)

    /**
     * Removes all buckets whose keys start with the given prefix.
     *
     * @param prefix Prefix to match (e.g., "ip:", "token:")
     */
    fun removeByPrefix(prefix: String): Int {
        // Matching keys are copied before removal, so the count is the number matched. An empty
        // prefix matches every key.
        val removed = buckets.keys.filter { it.startsWith(prefix) }
        removed.forEach { buckets.remove(it) }
        return removed.size
    }

    /**
     * Resets all state for a key.
     */
    fun reset(key: String) {
        buckets[key]?.reset()
    }

    /**
     * Gets current registry metrics.
     */
    fun metrics(): RegistryMetrics = RegistryMetrics(
        bucketCount = buckets.size,
        hits = hits.get(),
        misses = misses.get(),
        evictions = evictions.get(),
        creations = creations.get()
    )

    /**
     * Starts background eviction job.
     */
    fun startEviction(scope: CoroutineScope) {
        // A running job is kept as is; only a finished or cancelled one is replaced.
        if (evictionJob?.isActive == true) return
        evictionJob?.cancel()

        evictionJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first sweep runs one interval after start;
                // cancellation ends the loop at the delay.
                delay(sweepIntervalMs)
                evictStale()
            }
        }
    }

    /**
     * Stops background eviction job.
     */
    fun stopEviction() {
        evictionJob?.cancel()
        evictionJob = null
    }

    /**
     * Evicts stale buckets.
     * @return Number of buckets evicted
     */
    fun evictStale(): Int {
        var count = 0
        // The map iterator tolerates concurrent updates, so buckets added during the sweep may or
        // may not be visited.
        val iterator = buckets.entries.iterator()

        while (iterator.hasNext()) {
            val (key, bucket) = iterator.next()
            if (bucket.isIdle(idleTimeoutMs)) {
                iterator.remove()
                count++
            }
        }

        if (count > 0) {
            evictions.addAndGet(count.toLong())
            log.debug("Evicted $count stale buckets, ${buckets.size} remaining")
        }

        return count
    }

    /**
     * Forces eviction of oldest buckets when at capacity.
     */
    private fun forceEvict() {
        // Find oldest buckets by last activity
        val toEvict = buckets.entries
            .sortedBy { it.value.state.lastActivityMs }
            .take(maxBuckets / 10) // Evict 10%

        // Removes maxBuckets / 10 entries, e.g. 10_000 of 100_000; with maxBuckets below 10
        // nothing is removed. The sort copies every entry first.
        toEvict.forEach { buckets.remove(it.key) }

        evictions.addAndGet(toEvict.size.toLong())
        log.warn("Force-evicted ${toEvict.size} buckets")
    }

    /**
     * Clears all buckets.
     */
    fun clear() {
        buckets.clear()
    }

    /**
     * Returns all keys in the registry.
     */
    fun keys(): Set<String> = buckets.keys.toSet()

    /**
     * Returns the number of buckets per key prefix (the part before the first ':').
     */
    fun countByPrefix(): Map<String, Int> {
        return buckets.keys.groupBy { key ->
            key.substringBefore(":")
        }.mapValues { it.value.size }
    }

    private fun createBucket(factory: () -> Limiter): Limiter {
        creations.incrementAndGet()
        return factory()
    }
}
