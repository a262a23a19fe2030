package com.brinoza.burrow.platform.http

import com.brinoza.ratelimit.RateLimitKeys
import io.ktor.server.application.ApplicationCall

/**
 * The client address of a call, as the rate limiter keys it: the proxy headers are trusted only from
 * the loopback proxies, else the peer address. The first value resolved for a call is reused.
 */
object ClientAddressResolver {
    fun resolveClientAddress(call: ApplicationCall): String = RateLimitKeys.resolveClientIp(call)
}
