package com.brinoza.burrow.platform.http

import com.brinoza.security.ip.clientIp
import io.ktor.server.application.ApplicationCall

/**
 * The client address of a call: the forwarding headers are trusted only from a loopback peer (the
 * local proxy), else the socket peer's address. The rate limiter keys its buckets by the same value.
 */
object ClientAddressResolver {
    fun resolveClientAddress(call: ApplicationCall): String =
        clientIp(call, trustForwarded = true) ?: call.request.local.remoteAddress
}
