package com.brinoza.burrow.platform.console

import com.brinoza.burrow.platform.http.SseEvent
import com.brinoza.burrow.platform.http.SseSource
import com.brinoza.burrow.platform.http.SseSubscription
import kotlinx.serialization.json.Json

/**
 * Process-wide registration point for the console log stream.
 *
 * Backed by a [ConsoleBuffer]; each payload is a [ConsoleLine] carrying sequence number, timestamp,
 * level, logger and message, encoded as JSON.
 */
object ConsoleLineSink : SseSource {
    private const val capacity = 500

    private val json = Json { encodeDefaults = true }
    private val buffer = ConsoleBuffer(maxSize = capacity)

    override fun getSessionId(): String = buffer.sessionId

    override fun open(since: Long?): SseSubscription = buffer.open(since)

    /** Frames one log line with the next sequence number and appends it to the buffer. */
    fun write(ts: Long, level: String, logger: String, message: String) {
        // The sequence number is taken first so that one value is both the payload's seq and the
        // eventId that subscribers resume from.
        val seq = buffer.nextSequence()
        val line = ConsoleLine(
            seq = seq,
            ts = ts,
            level = level,
            logger = logger,
            message = message,
        )
        // Not guarded here; failures reach the caller, which the appender swallows.
        buffer.append(SseEvent(eventId = seq, data = json.encodeToString(ConsoleLine.serializer(), line)))
    }
}
