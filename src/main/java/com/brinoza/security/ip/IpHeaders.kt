package com.brinoza.security.ip

/**
 * The forwarding headers the caller's address is read from.
 *
 * [cfConnectingIpHeader] is read first; [trueClientIpHeader] is the fallback.
 */
object IpHeaders {
    /** Caller IP header, read first. */
    const val cfConnectingIpHeader: String = "CF-Connecting-IP"

    /** Fallback used when CF-Connecting-IP is absent or blank. */
    const val trueClientIpHeader: String = "True-Client-IP"
}
