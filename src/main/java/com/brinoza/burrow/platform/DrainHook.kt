/*
 * Holds one optional drain callback, replaceable at any time, and runs it with drain and timeout
 * milliseconds, logging failures instead of propagating them.
 */
package com.brinoza.burrow.platform

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object DrainHook {
    private val logger: Logger = LoggerFactory.getLogger(DrainHook::class.java)

    @Volatile private var drainAction: ((Long, Long) -> Unit)? = null

    fun setDrainAction(action: (Long, Long) -> Unit) {
        drainAction = action
    }

    fun runDrain(drainMs: Long = 1_000L, timeoutMs: Long = 3_000L) {
        // No registered action means there is nothing to drain.
        val action = drainAction ?: return
        try {
            action(drainMs, timeoutMs)
        } catch (t: Throwable) {
            logger.warn("server drain failed, exiting anyway: {}", t.message)
        }
    }
}
