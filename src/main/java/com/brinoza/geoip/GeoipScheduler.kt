package com.brinoza.geoip

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The daily GeoIP update. [start] opens the lookups over the installed files and runs the first
 * update one day after [start]'s reference (at once if that has passed), then once a day; a
 * second [start] restarts the schedule. [stop] cancels it and closes the lookups.
 */
class GeoipScheduler(
    private val updater: GeoIpUpdater,
    private val lookup: HttpClientFactory,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val executor = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "geoip-update").apply { isDaemon = true }
    }
    private var task: ScheduledFuture<*>? = null

    val isRunning: Boolean
        @Synchronized get() = task?.isCancelled == false

    @Synchronized
    fun start(referenceMillis: Long) {
        task?.cancel(false)
        lookup.configureSeatPool(referenceMillis)
        val day = TimeUnit.DAYS.toMillis(1)
        val firstDelay = (referenceMillis + day - clock()).coerceAtLeast(0)
        // A failed pass must not end the schedule, so whatever it throws is dropped.
        task = executor.scheduleAtFixedRate({ runCatching { updater.update() } }, firstDelay, day, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun stop() {
        task?.cancel(false)
        task = null
        lookup.close()
    }
}
