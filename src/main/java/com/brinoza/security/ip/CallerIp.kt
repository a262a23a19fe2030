package com.brinoza.security.ip

import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.request.header
import java.net.InetAddress

/**
 * The caller's IP address.
 *
 * When [trustForwarded] is set and the socket peer is loopback, the address from one of
 * the forwarding headers ([IpHeaders.cfConnectingIpHeader], [IpHeaders.trueClientIpHeader])
 * is used if present. Otherwise the origin's remote host is returned, or `null` when blank.
 */
fun clientIp(call: ApplicationCall, trustForwarded: Boolean): String? {
    // A forwarding header is honored only when the socket peer is loopback and the
    // caller asked for forwarded addresses to be trusted.
    if (trustForwarded && call.isLoopback()) {
        // A present forwarding header takes priority over the remote host only under this gate. A
        // blank header falls through.
        forwardedIp(call)?.let { return it }
    }
    // Fall back to the origin's remote host.
    return call.request.origin.remoteHost.takeIf { it.isNotBlank() }
}

/** True when the socket peer is a loopback address. */
private fun ApplicationCall.isLoopback(): Boolean {
    // This reads the actual socket peer from request.local, not the origin view that clientIp
    // otherwise reports.
    val peer = request.local.remoteAddress.trim()
    if (peer.isEmpty()) return false
    // A literal `localhost` peer is treated as loopback.
    val host = if (peer.equals("localhost", ignoreCase = true)) "127.0.0.1" else peer
    // Any lookup or parse failure counts as not loopback, so the forwarding headers stay ignored.
    return runCatching { InetAddress.getByName(host).isLoopbackAddress }.getOrDefault(false)
}

/**
 * The address from the forwarding headers, without regard to whether it is trusted.
 * [clientIp] gates it behind the loopback-peer check instead.
 */
fun forwardedIp(call: ApplicationCall): String? =
    call.request.header(IpHeaders.cfConnectingIpHeader)?.trim()?.takeIf { it.isNotEmpty() }
        ?: call.request.header(IpHeaders.trueClientIpHeader)?.trim()?.takeIf { it.isNotEmpty() }
