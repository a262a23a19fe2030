package com.brinoza.burrow.access.auth

import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * One-shot download tickets, held in memory. A ticket carries the bearer and session it was
 * issued under, so the download can be re-authorized without the caller's headers.
 */
class DownloadTicketStore(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val ttlMillis: Long = 60_000L,
    private val maxPending: Int = 64,
) {
    private val random = SecureRandom()
    private val tickets = ConcurrentHashMap<String, DownloadGrant>()

    /** A new random URL-safe ticket for the file, or null when too many are pending. */
    fun issue(kind: DownloadKind, name: String, bearer: String, sessionId: String): String? {
        val now = clock()
        tickets.values.removeIf { it.expiresAt <= now }
        if (tickets.size >= maxPending) return null
        val ticket = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(32).also(random::nextBytes))
        tickets[ticket] = DownloadGrant(kind, name, bearer, sessionId, now + ttlMillis)
        return ticket
    }

    /** The grant behind [ticket], removed so it can be used once; null when unknown or expired. */
    fun redeem(ticket: String): DownloadGrant? {
        val grant = tickets.remove(ticket) ?: return null
        return grant.takeIf { it.expiresAt > clock() }
    }
}
