package com.brinoza.burrow.platform.http

/**
 * One server-sent event: its id (the buffer's sequence number), its data and an optional event name.
 */
class SseEvent(val eventId: Long, val data: String, val event: String? = null)
