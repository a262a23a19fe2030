package com.brinoza.burrow.update

import org.slf4j.LoggerFactory

/**
 * Runs [UpdateInstaller.autoUpdate] every [intervalMs] on a daemon thread, the first run one interval
 * after [start]. [runNow] is the one entry point, so two passes never overlap.
 */
class AutoUpdateScheduler(
    private val installer: UpdateInstaller,
    private val intervalMs: Long,
) {
    private val log = LoggerFactory.getLogger(AutoUpdateScheduler::class.java)
    private var thread: Thread? = null

    @Synchronized
    fun start() {
        if (thread != null) return
        thread = Thread {
            while (true) {
                Thread.sleep(intervalMs)
                runNow()
            }
        }.apply {
            isDaemon = true
            name = "burrow-auto-update"
            start()
        }
    }

    /** One auto-update pass; a failure is logged and the next pass tries again. */
    fun runNow() = synchronized(installer) {
        try {
            installer.autoUpdate()
        } catch (e: Exception) {
            log.warn("auto-update failed: {}", e.message)
        }
    }
}
