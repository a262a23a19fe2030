package com.brinoza.burrow.access.auth

import com.brinoza.burrow.access.identity.AccessStore
import com.brinoza.burrow.platform.network.LocalAddressResolver

/**
 * Republishes the burrow's currently-reachable origins to the cloud gate's address
 * catalogue.
 *
 * Up to three origins are published, in this order, with duplicates removed:
 *
 *  1. `http(s)://<local-address>:<port>` — omitted when no local address is resolved.
 *  2. `https://<slug>.<host>` — only when a [host] is configured.
 *  3. `https://<provided-host>` — only when [hostProvider] yields a non-blank value.
 *
 * An unchanged list is not re-sent until a minute has passed since the last publish.
 */
class OriginRefresher(
    private val identitySource: AccessStore,
    private val publisher: BurrowGateClient,
    private val port: Int,
    /**
     * The base domain of the burrow's `*.<host>` subdomain, or `null` for a hostless
     * burrow. When set, the `<slug>.<host>` origin is added after the local address.
     */
    private val host: String?,
    /**
     * An extra host to advertise as `https://<host>`, read on each refresh. Null or
     * blank adds nothing.
     */
    private val hostProvider: () -> String?,
    /** True when [port] is served with TLS; only affects the local-address origin scheme. */
    private val secure: Boolean,
) {
    // Last-published addresses and when they went out.
    @Volatile private var origins: List<String> = emptyList()
    @Volatile private var lastPublishedAt = 0L

    /** Resolve the current origins and publish them. No-op when no identity is present. */
    fun refresh() {
        val identity = identitySource.findIdentity() ?: return
        val scheme = if (secure) "https" else "http"
        val resolved = buildList {
            LocalAddressResolver.localAddress?.let { add("$scheme://$it:$port") }
            host?.let { add("https://${identity.slug}.$it") }
            // Trimmed first, so a whitespace-only value adds nothing.
            hostProvider()?.trim()?.takeIf { it.isNotBlank() }?.let { add("https://$it") }
        }.distinct()

        // Re-publish on a change, or at least once a minute.
        val now = System.currentTimeMillis()
        // Publishes when the list changed or a minute has passed. With an unchanged list last
        // published at 0, a refresh at 59,999 returns early and one at 60,000 publishes again.
        if (resolved == origins && now - lastPublishedAt < REPUBLISH_INTERVAL_MILLIS) return

        // The stored list and time change only on a successful publish, so a failed publish is
        // retried on the next refresh.
        if (publisher.updateAddresses(identity.slug, identity.handoffSecret, resolved)) {
            origins = resolved
            lastPublishedAt = now
        }
    }

    private companion object {
        /** Upper bound between publishes absent a change. */
        const val REPUBLISH_INTERVAL_MILLIS = 60_000L
    }
}
