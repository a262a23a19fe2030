package com.brinoza.burrow.update

/**
 * Watches the [checker]'s cached version every [intervalMs] and, when a newer version shows up (or
 * changes), runs the auto-update at once through [scheduler] instead of waiting for its next pass.
 */
class AutoUpdateWatcher(
    private val checker: UpdateChecker,
    private val scheduler: AutoUpdateScheduler,
    private val intervalMs: Long,
) {
    private var thread: Thread? = null

    @Synchronized
    fun start() {
        if (thread != null) return
        thread = Thread {
            var seen: String? = null
            while (true) {
                Thread.sleep(intervalMs)
                val version = checker.latestVersion()
                if (version != null && version != seen) scheduler.runNow()
                seen = version
            }
        }.apply {
            isDaemon = true
            name = "burrow-auto-update-watcher"
            start()
        }
    }
}
