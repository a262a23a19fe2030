package com.brinoza.burrow.access.auth

import com.brinoza.burrow.access.identity.AccessStore
import org.slf4j.LoggerFactory
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Publishes the relay fallback while the relay is on: the gate dials back to [port], and when it
 * can't reach the burrow directly the gate is told to send visitors through the relay
 * (`relay-fallback = !reachable`). The check repeats every [CHECK_MINUTES] minutes; an unchanged
 * answer is not published again.
 */
class RelayFallbackPublisher(
    private val identitySource: AccessStore,
    private val gate: BurrowGateClient,
    private val port: Int,
) {
    private val log = LoggerFactory.getLogger(RelayFallbackPublisher::class.java)
    private var scheduler: ScheduledExecutorService? = null

    /** The fallback last accepted by the gate, or null when none was published since [reset]. */
    @Volatile private var published: Boolean? = null

    /** Starts the periodic check; a second enable while running does nothing. */
    @Synchronized
    fun enable() {
        if (scheduler != null) return
        scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "relay-fallback").apply { isDaemon = true } }
            .also { it.scheduleWithFixedDelay(::check, 0, CHECK_MINUTES, TimeUnit.MINUTES) }
    }

    /** Stops the periodic check. */
    @Synchronized
    fun disable() {
        scheduler?.shutdownNow()
        scheduler = null
    }

    /** Forgets the published value, so the next check publishes again. */
    fun reset() {
        published = null
    }

    /** One check; an unanswered reachability probe publishes nothing. */
    private fun check() {
        try {
            val identity = identitySource.findIdentity() ?: return
            val reachability = gate.getReachability(identity.slug, identity.handoffSecret, port) ?: return
            val fallback = !reachability.reachable
            if (fallback == published) return
            if (gate.setRelayFallback(identity.slug, identity.handoffSecret, fallback)) published = fallback
        } catch (e: Exception) {
            log.warn("Relay fallback check failed: {}", e.message)
        }
    }

    private companion object {
        const val CHECK_MINUTES = 5L
    }
}
