package com.brinoza.burrow.access.auth

import com.brinoza.burrow.access.identity.AccessStore
import java.util.concurrent.ConcurrentHashMap

/**
 * Caches the gate's account-id -> display-name lookups for [ttlMillis], so ids already
 * resolved recently are not asked for again.
 */
class ExpiringLookupCache(
    private val identitySource: AccessStore,
    private val gate: BurrowGateClient,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val ttlMillis: Long = 60_000L,
) {
    private data class Cached(val name: String, val at: Long)

    private val entries = ConcurrentHashMap<String, Cached>()

    /**
     * Resolve the display names for [ids] and return a resolver closure. The missing ones
     * are fetched in one call, so the lookups after it are all map hits. A TTL-fresh entry
     * is reused without a call; a miss, a stale entry without a fresh answer, and an error
     * fall back to the given echo name.
     */
    fun resolverFor(ids: Collection<String?>): (String?, String) -> String {
        val names = fetchMissing(ids)
        return { accountId, echoName -> accountId?.let { names[it] } ?: echoName }
    }

    /** Fetch display names for [ids] not already held fresh; returns the resolved view. */
    private fun fetchMissing(ids: Collection<String?>): Map<String, String> {
        // Null and blank ids never reach the gate, and duplicates collapse to one request.
        val wanted = ids.filterNotNull().filter { it.isNotBlank() }.toSet()
        if (wanted.isEmpty()) return emptyMap()
        val now = clock()
        val out = HashMap<String, String>(wanted.size)
        val missing = ArrayList<String>()
        for (id in wanted) {
            val cached = entries[id]
            // Fresh means younger than the TTL. An entry cached at 1,000 with a 60,000 TTL is
            // reused through 60,999.
            if (cached != null && now - cached.at < ttlMillis) out[id] = cached.name else missing += id
        }
        if (missing.isEmpty()) return out
        val identity = identitySource.findIdentity() ?: return out
        val fetched = gate.resolveAccounts(identity.slug, identity.handoffSecret, missing)
        // A null result caches nothing, so the missing ids are asked for again next call. Stale
        // entries are not placed in the result and fall back to the echo name.
        if (fetched != null) {
            for ((id, name) in fetched) {
                out[id] = name
                // Stamped with the time read before the fetch.
                entries[id] = Cached(name, now)
            }
        }
        return out
    }
}
