package com.brinoza.ratelimit

import io.ktor.server.application.ApplicationCall

/**
 * Declarative rate limit policy. Each policy describes one limit rule
 * for a specific route pattern.
 *
 * @param name          policy name, used as the prefix of every compound key
 * @param bucketFactory creates a fresh Limiter for each new key
 * @param keyExtractor  extracts the rate-limit key from the ApplicationCall
 * @param scope         PER_KEY or GLOBAL
 * @param escalation    optional delay/lockout escalation for repeated failures
 * @param skipIf        returns true to skip this policy for the given call
 *                      (e.g. different policy covers this path)
 */
data class RateLimitPolicy(
    val name: String,
    val bucketFactory: () -> Limiter,
    val keyExtractor: ClientKeyExtractor,
    val scope: LimitScope = LimitScope.PER_KEY,
    val escalation: EscalationPolicy? = null,
    val skipIf: (ApplicationCall) -> Boolean = { false },
) {
    /**
     * Produce the compound key for this policy + call combination.
     * Returns null if this policy should be skipped for the call.
     */
    fun keyFor(call: ApplicationCall): String? {
        // The skip check runs first, so the key extractor is never called for calls this policy
        // does not cover.
        if (skipIf(call)) return null
        // A caller without a key bypasses this policy entirely, GLOBAL scope included, because
        // extraction happens before the scope is checked.
        val clientKey = keyExtractor.extract(call)
            ?: return null // skip — can't identify caller
        return when (scope) {
            LimitScope.PER_KEY -> "$name:$clientKey"
            // Every identified caller maps to one key, e.g. "global:__global__", and so to one
            // shared limiter.
            LimitScope.GLOBAL -> "$name:__global__"
        }
    }
}
