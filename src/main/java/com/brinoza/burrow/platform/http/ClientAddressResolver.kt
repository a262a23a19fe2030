package com.brinoza.burrow.platform.http

import com.brinoza.security.ip.forwardedIp
import io.ktor.server.application.ApplicationCall
import java.net.InetAddress

/**
 * The client address of a call: the forwarding headers are trusted only from a loopback peer (the
 * local proxy), else the socket peer's address, never a reverse-resolved host name. The rate limiter
 * keys its buckets by the same value.
 */
object ClientAddressResolver {
    fun resolveClientAddress(call: ApplicationCall): String {
        val peer = call.request.local.remoteAddress
        val loopback = runCatching { InetAddress.getByName(peer).isLoopbackAddress }.getOrDefault(false)
        return (if (loopback) forwardedIp(call) else null) ?: peer
    }
}
