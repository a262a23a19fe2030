package com.brinoza.burrow.platform.http

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.request.header
import io.ktor.server.response.header
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.RoutingContext
import io.ktor.util.cio.ChannelWriteException
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import java.io.IOException

private const val PING_INTERVAL_MS = 15_000L
private const val AUTH_CHECK_INTERVAL_MS = 60_000L
private const val LAST_EVENT_ID_HEADER = "Last-Event-ID"

suspend fun RoutingContext.streamEvents(source: SseSource, pingIntervalMs: Long = PING_INTERVAL_MS, authCheckIntervalMs: Long = AUTH_CHECK_INTERVAL_MS, isAuthorized: () -> Boolean) {
    call.response.header(HttpHeaders.CacheControl, "no-cache, no-transform")
    // Asks a buffering reverse proxy to pass frames through immediately.
    call.response.header("X-Accel-Buffering", "no")

    // SSE protocol: `Last-Event-ID` is either absent on first connect, or carries our own previous id from
    // the `id:` we emitted on every frame. If parsing fails we treat it as a first connect.
    val lastEventId: Long? = call.request.header(LAST_EVENT_ID_HEADER)?.let {
        parseLastEventId(it, source.sessionId)
    }

    val stream = source.open(lastEventId)

    var lastAuthCheckMs = System.currentTimeMillis()

    try {
        call.respondTextWriter(ContentType.Text.EventStream) {
            // Replay buffered frames before the first ping. The opening comment commits the response
            // at once: with nothing to replay, an unsent response is dropped before the first ping.
            write(": open\n\n")
            for (frame in stream.frames) {
                write(frame.toWireFormat(source.sessionId))
            }
            flush()

            while (true) {
                val next = select {
                    stream.channel.onReceive { it }
                    // The timeout restarts on every loop, so a ping is sent only after a full
                    // quiet interval.
                    onTimeout(pingIntervalMs) { null }
                }
                if (next == null) {
                    write(": ping\n\n")
                } else {
                    write(next.toWireFormat(source.sessionId))
                }
                flush()

                // Re-check authorization at most once per auth-check interval.
                val nowMs = System.currentTimeMillis()
                // This check runs only after a frame or ping is written, so a revoked client can
                // keep receiving for up to the auth-check interval plus one ping interval.
                if (nowMs - lastAuthCheckMs >= authCheckIntervalMs) {
                    lastAuthCheckMs = nowMs
                    if (!isAuthorized()) {
                        write("event: unauthorized\ndata: {}\n\n")
                        flush()
                        break
                    }
                }
            }
        }
    } catch (e: ChannelWriteException) {
        // Client disconnected
    } catch (e: IOException) {
        // Client disconnected
    } finally {
        // Runs on disconnect, on the unauthorized break, and on any other exception.
        stream.close()
    }
}

/**
 * Formats [info] as an SSE frame: an `id:` line, an optional `event:` line and a `data:` line,
 * followed by a blank line.
 */
private fun formatEvent(info: SseEvent, sessionId: String): String = buildString {
    // Event id: `<sessionId>-<eventId>`.
    append("id: ").append(sessionId).append('-').append(info.eventId).append('\n')
    // Without an event line, SSE clients dispatch the frame as a default "message" event.
    info.event?.let { event ->
        append("event: ").append(event).append('\n')
    }
    append("data: ").append(info.data).append("\n\n")
}

/**
 * Parses the id sent by the client in the `Last-Event-ID` header, expected as `<sessionId>-<eventId>`.
 * Leading/trailing whitespace is trimmed. Returns null if the session part differs from [sessionId]
 * or the eventId is not a non-negative number.
 */
private fun parseLastEventId(raw: String, sessionId: String): Long? {
    val trimmed = raw.trim()
    val dash = trimmed.lastIndexOf('-')
    // A dash at index 0 means an empty session part, and -1 means no dash at all; both are rejected.
    // Splitting on the last dash lets the session id contain dashes, so "api-1-42" with session id "api-1"
    // gives 42.
    if (dash <= 0) return null
    val parsedSessionId = trimmed.substring(0, dash)
    if (parsedSessionId != sessionId) return null
    // toLongOrNull also rejects values that overflow a Long.
    return trimmed.substring(dash + 1).toLongOrNull()?.takeIf { it >= 0 }
}

/**
 * Public entry point to [formatEvent].
 */
fun SseEvent.toWireFormat(sessionId: String): String = formatEvent(this, sessionId)
