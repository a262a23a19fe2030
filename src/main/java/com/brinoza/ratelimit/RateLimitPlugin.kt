/*
 * Builds the rate limiting components from a config block and starts their background work.
 * install applies the config, sizes a bucket registry from the window, cleanup interval and key
 * cap, and wraps an optional database-backed lockout store in an EscalationManager. It then starts
 * eviction and cleanup on the application. defaultRuntime builds the same registry, manager and
 * evaluator with default constructors, and skips persistence, scheduling and the adaptive monitor.
 */
package com.brinoza.ratelimit

import io.ktor.server.application.Application
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.transactions.transaction

object RateLimitPlugin {

    /**
     * Create and start the rate limiting components, configured by [configure].
     */
    fun install(
        app: Application,
        configure: RateLimitComponentsConfig.() -> Unit = {},
    ): RateLimitComponents {
        val config = RateLimitComponentsConfig().apply(configure)

        val registry = BucketRegistry(
            idleTimeoutMs = config.windowMs,
            sweepIntervalMs = config.cleanupIntervalMs,
            maxBuckets = config.maxKeys,
        )

        // Persistent lockout store survives restarts. Table must be created
        // before the Exposed-backed store is registered.
        val persistentStore: LockoutStore? = if (config.isEnabled) {
            // The schema is created only when the config is enabled, so a disabled config never
            // touches the database and the escalation manager gets a null store.
            transaction {
                SchemaUtils.create(RateLimitLockoutsTable)
            }
            ExposedLockoutStore()
        } else null
        val lockoutStore = EscalationManager(store = persistentStore, maxViolationsPerKey = config.maxRequests)

        val metrics = RateLimitMetrics()

        // Adaptive rate limiter — only created when trustProxy is set.
        val adaptiveRateLimiter = if (config.isTrustProxy) {
            // The health check starts as soon as the monitor is created; the monitor is returned
            // but not passed to the evaluator.
            HealthLoadMonitor().also { it.startHealthCheck(app) }
        } else null

        val limiter = RateLimitEvaluator(registry, lockoutStore)

        // Eviction and cleanup are scheduled only after every component exists.
        registry.startEviction(app)
        lockoutStore.scheduleCleanup(app)

        return RateLimitComponents(
            registry = registry,
            lockoutStore = lockoutStore,
            limiter = limiter,
            metrics = metrics,
            adaptiveRateLimiter = adaptiveRateLimiter,
            persistentLockoutStore = persistentStore,
        )
    }

    /**
     * Nothing is scheduled here and no table is created, so this needs no Application.
     */
    fun defaultRuntime(): RateLimitComponents {
        val registry = BucketRegistry()
        val lockoutStore = EscalationManager()
        val limiter = RateLimitEvaluator(registry, lockoutStore)
        return RateLimitComponents(
            registry = registry,
            lockoutStore = lockoutStore,
            limiter = limiter,
            metrics = RateLimitMetrics(),
            adaptiveRateLimiter = null,
            persistentLockoutStore = null,
        )
    }
}
