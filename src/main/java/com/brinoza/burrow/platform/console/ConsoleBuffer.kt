package com.brinoza.burrow.platform.console

import com.brinoza.burrow.platform.http.SseEvent
import com.brinoza.burrow.platform.http.SseSource
import com.brinoza.burrow.platform.http.SseSubscription
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * The bounded ring of events, and the open streams. Doubles as the http
 * [SseSource]: a stream opens with a snapshot of the existing entries (optionally
 * only those after a given sequence), then carries each new entry as it is appended.
 */
public class ConsoleBuffer(
    private val maxSize: Int,
    private val bufferCapacity: Int = 512,
) : SseSource {

    // Hex timestamp of construction, identifying this buffer instance.
    private val sessionId = java.lang.Long.toHexString(System.currentTimeMillis())

    // Guards the ring and the subscriber set, so replay and registration stay
    // race-free against appends; everything touched under it is cheap.
    private val lock = Any()

    // oldest first, newest last
    private val history = ArrayDeque<SseEvent>(maxSize)

    // Live subscriber channels; a closed subscription removes itself.
    // lock guards it.
    private val subscribers = mutableSetOf<Channel<SseEvent>>()

    /**
     * Starts at zero, so the first sequence handed out is 1.
     */
    private val counter = AtomicLong(0L)

    override fun getSessionId(): String = sessionId

    /**
     * The next event sequence number.
     */
    public fun nextSequence(): Long = counter.incrementAndGet()

    /**
     * Appends [info], trims the ring to [maxSize], and hands it to every live
     * subscriber without blocking, so one wedged subscriber never stalls the caller.
     */
    public fun append(info: SseEvent) {
        synchronized(lock) {
            history.addLast(info)
            // A maxSize of zero keeps no history. A negative one already fails in the ArrayDeque
            // constructor.
            while (history.size > maxSize) history.removeFirst()
            subscribers.forEach { it.trySend(info) }
        }
    }

    override fun open(since: Long?): SseSubscription = synchronized(lock) {
        // DROP_OLDEST means trySend in append never suspends or fails on an open channel. A reader
        // more than bufferCapacity entries behind loses its oldest ones instead.
        val channel = Channel<SseEvent>(bufferCapacity, BufferOverflow.DROP_OLDEST)
        subscribers += channel
        // snapshot under the same monitor as registration, so a concurrent append can
        // neither slip between the copy and the registration (lost) nor land in the
        // snapshot and again on the channel (duplicated).
        val entries = if (since == null) history.toList()
        else history.filter { it.eventId > since }
        // The since test is strict, so an entry whose eventId equals since is not replayed.
        Subscription(entries, channel)
    }

    private inner class Subscription(
        private val frames: List<SseEvent>,
        private val channel: Channel<SseEvent>,
    ) : SseSubscription {
        override fun getFrames(): List<SseEvent> = frames
        override fun getChannel(): ReceiveChannel<SseEvent> = channel

        // unregisters the channel, then closes it
        override fun close() {
            // Unregistering first, under the lock, means no append sends after this. Both steps
            // are harmless if close runs twice.
            synchronized(lock) { subscribers -= channel }
            channel.close()
        }
    }
}
