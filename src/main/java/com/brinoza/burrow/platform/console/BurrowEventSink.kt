package com.brinoza.burrow.platform.console

import com.brinoza.burrow.platform.http.SseEvent
import com.brinoza.burrow.platform.http.SseSource
import com.brinoza.burrow.platform.http.SseSubscription
import kotlinx.serialization.json.Json

/**
 * Process-wide registration point for the event stream.
 *
 * Backed by a [ConsoleBuffer]; each payload is a [BurrowEvent] carrying a type string and
 * timestamp, encoded as JSON.
 */
object BurrowEventSink : SseSource {
    private const val capacity = 64

    private val json = Json { encodeDefaults = true }
    private val buffer = ConsoleBuffer(maxSize = capacity)

    /**
     * These strings are written into each payload as-is, so changing one changes what subscribers
     * receive.
     */
    const val updateAvailable: String = "update.available"
    const val backupFinished: String = "backup.finished"
    const val backupFailed: String = "backup.failed"
    const val machineEnrolled: String = "machine.enrolled"
    const val machineExpired: String = "machine.expired"

    override fun getSessionId(): String = buffer.sessionId

    override fun open(since: Long?): SseSubscription = buffer.open(since)

    /** Never propagates a failure to the caller. */
    fun record(type: String, at: Long = System.currentTimeMillis()) {
        // The result is discarded, so any failure in sequencing, encoding or appending is dropped
        // silently.
        runCatching {
            // seq serves as both the resume id and the event's position in the stream.
            val seq = buffer.nextSequence()
            buffer.append(
                SseEvent(
                    eventId = seq,
                    data = json.encodeToString(BurrowEvent.serializer(), BurrowEvent(type, at)),
                ),
            )
        }
    }
}
