/*
 * After a delay, a non-daemon thread runs the drain hook and exits with code 42, but only when the
 * BURROW_SUPERVISED system property equals "true".
 */
package com.brinoza.burrow.platform

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.system.exitProcess

object RestartScheduler {
    private val logger: Logger = LoggerFactory.getLogger(RestartScheduler::class.java)

    fun isSupervised(): Boolean = System.getProperty("BURROW_SUPERVISED") == "true"

    fun scheduleRestart(delayMs: Long = 500L) {
        if (!isSupervised()) {
            logger.error("Restart requested with no launcher supervising this process — staying up instead")
            return
        }
        Thread {
            Thread.sleep(delayMs)
            logger.info("Exiting for the launcher to restart")
            DrainHook.runDrain()
            exitProcess(42)
        }.apply {
            // Non-daemon keeps the JVM alive until the sleep ends and exitProcess runs.
            isDaemon = false
            name = "burrow-restart"
            start()
        }
    }
}
