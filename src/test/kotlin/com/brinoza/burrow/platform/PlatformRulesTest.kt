package com.brinoza.burrow.platform

import com.brinoza.burrow.platform.console.ConsoleBuffer
import com.brinoza.burrow.platform.http.SseEvent
import com.brinoza.burrow.platform.network.LocalNetworkPolicy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PlatformRulesTest {
    /** The local-network guard's 403 rests on this: only LAN/loopback callers pass while restricted. */
    @Test
    fun `a restricted policy lets only local addresses through`() {
        val policy = LocalNetworkPolicy(true)
        for (ip in listOf("192.168.1.20", "10.0.0.5", "172.16.4.1", "127.0.0.1", "::1", "fd00::1")) {
            assertTrue(policy.isAllowed(ip), ip)
        }
        for (ip in listOf("8.8.8.8", "2001:4860:4860::8888", null)) {
            assertFalse(policy.isAllowed(ip), "$ip")
        }
        policy.setEnabled(false)
        assertTrue(policy.isAllowed("8.8.8.8"))
    }

    /** A reconnecting stream (Last-Event-ID) gets only what it missed from the ring, then live entries. */
    @Test
    fun `a stream resumed after an id replays only newer entries kept in the ring, then live ones`() {
        val buffer = ConsoleBuffer(maxSize = 3)
        repeat(5) { buffer.append(SseEvent(buffer.nextSequence(), "line $it")) }

        val resumed = buffer.open(since = 3)
        assertEquals(listOf(4L, 5L), resumed.frames.map { it.eventId })
        assertEquals(listOf(3L, 4L, 5L), buffer.open(null).frames.map { it.eventId })

        buffer.append(SseEvent(buffer.nextSequence(), "line 5"))
        assertEquals(6L, resumed.channel.tryReceive().getOrNull()?.eventId)
        resumed.close()
        buffer.append(SseEvent(buffer.nextSequence(), "line 6"))
        assertTrue(resumed.channel.tryReceive().isFailure)
    }
}
