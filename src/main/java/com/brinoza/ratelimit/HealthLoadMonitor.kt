package com.brinoza.ratelimit

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Adaptive rate limiter that adjusts capacity based on downstream health metrics.
 *
 * Health is derived from:
 * - P99 latency of recorded requests
 * - Error rate within the current measurement window
 *
 * @property targetLatencyMs Target P99 latency in milliseconds
 * @property healthyLatencyMs P99 latency above which the state becomes DEGRADED
 * @property degradedLatencyMs P99 latency above which the state becomes CRITICAL
 * @property healthyErrorRate Error rate above which the state becomes DEGRADED
 * @property degradedErrorRate Error rate above which the state becomes CRITICAL
 * @property windowMs Length of the measurement window for request and error counts
 * @property checkIntervalMs Interval between background health evaluations
 *
 * @example
 * ```kotlin
 * val adaptiveLimiter = HealthLoadMonitor(
 *     healthyLatencyMs = 500,
 *     degradedErrorRate = 0.05 // 5%
 * )
 *
 * // In request handler:
 * val multiplier = adaptiveLimiter.getRateMultiplier()
 * val baseLimit = 1000
 * val adaptiveLimit = (baseLimit * multiplier).toInt()
 * ```
 */
class HealthLoadMonitor(
    private val targetLatencyMs: Long = 100,
    private val healthyLatencyMs: Long = 500,
    private val degradedLatencyMs: Long = 2000,
    private val healthyErrorRate: Double = 0.01,
    private val degradedErrorRate: Double = 0.05,
    private val windowMs: Long = 60_000,
    private val checkIntervalMs: Long = 5_000
) : LoadMonitor {

    private val log: Logger = LoggerFactory.getLogger(HealthLoadMonitor::class.java)

    private val state = AtomicReference(HealthState.HEALTHY)
    private val latencies = LatencyWindow(1000)
    private val errorCount = AtomicLong(0)
    private val requestCount = AtomicLong(0)
    private val windowStartMs = AtomicLong(System.currentTimeMillis())

    private var healthCheckJob: Job? = null

    /**
     * Record a completed request; starts a new measurement window once the current one has expired.
     */
    fun recordRequest(latencyMs: Long, isError: Boolean) {
        latencies.record(latencyMs)
        requestCount.incrementAndGet()
        if (isError) {
            errorCount.incrementAndGet()
        }
        // The window is checked after counting, so the request that finds it expired is cleared
        // along with the old counts.
        val now = System.currentTimeMillis()
        // The comparison is strict: with windowMs 60000, a request exactly 60000 ms after the
        // window start still counts in the current window.
        if (now - windowStartMs.get() > windowMs) {
            resetWindow(now)
        }
    }

    /**
     * Get the current rate limit multiplier based on health state.
     *
     * @return Multiplier to apply to base rate limit (1.0 = normal, 0.5 = reduced, etc.)
     */
    override fun getRateMultiplier(): Double {
        return when (state.get()) {
            // With a base limit of 1000, DEGRADED gives 500 and CRITICAL gives 250.
            HealthState.HEALTHY -> 1.0
            HealthState.DEGRADED -> 0.5
            HealthState.CRITICAL -> 0.25
        }
    }

    /**
     * Get current health state.
     */
    fun getState(): HealthState = state.get()

    /**
     * Get current metrics snapshot.
     */
    fun getMetrics(): AdaptiveMetrics {
        val p99 = latencies.percentile(99)
        val requests = requestCount.get()
        val errors = errorCount.get()
        // With no requests the rate is 0.0 instead of the NaN that 0.0 / 0 would give.
        val errorRate = if (requests > 0) errors.toDouble() / requests else 0.0
        return AdaptiveMetrics(
            state = state.get(),
            multiplier = getRateMultiplier(),
            p99LatencyMs = p99,
            errorRate = errorRate,
            requestCount = requests,
            errorCount = errors
        )
    }

    /**
     * Start background health monitoring.
     */
    fun startHealthCheck(scope: CoroutineScope) {
        healthCheckJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the state stays HEALTHY for at least one interval
                // after start.
                delay(checkIntervalMs)
                evaluateHealth()
            }
        }
    }

    /**
     * Stop health monitoring.
     */
    fun stopHealthCheck() {
        // This does nothing if monitoring was never started; clearing the reference lets a later
        // start replace it.
        healthCheckJob?.cancel()
        healthCheckJob = null
    }

    /**
     * Evaluate current health based on metrics.
     */
    private fun evaluateHealth() {
        val p99 = latencies.percentile(99)
        val requests = requestCount.get()
        val errors = errorCount.get()
        val errorRate = if (requests > 0) errors.toDouble() / requests else 0.0

        val newState = when {
            // CRITICAL is tested first, so either metric past its upper threshold wins. Thresholds
            // are strict: with defaults, a p99 of exactly 500 ms stays HEALTHY, while 600 ms or an
            // error rate of 0.02 gives DEGRADED.
            p99 > degradedLatencyMs || errorRate > degradedErrorRate -> HealthState.CRITICAL
            p99 > healthyLatencyMs || errorRate > healthyErrorRate -> HealthState.DEGRADED
            else -> HealthState.HEALTHY
        }

        // getAndSet compares against the value it actually replaced, so each transition is logged
        // once.
        val oldState = state.getAndSet(newState)
        if (oldState != newState) {
            // The rate is shown as a percentage, so 0.0153 prints as 1.53%.
            log.warn("Health state changed: $oldState -> $newState (p99=${p99}ms, errorRate=${"%.2f".format(errorRate * 100)}%)")
        }
    }

    /**
     * Reset the measurement window.
     */
    private fun resetWindow(now: Long) {
        // Only the counts are cleared; latencies keep their samples across windows.
        windowStartMs.set(now)
        requestCount.set(0)
        errorCount.set(0)
    }

    /**
     * Decorate a limiter with adaptive behavior.
     */
    fun decorate(limiter: Limiter): Limiter {
        return AdaptiveRateLimiter(limiter, this)
    }
}
