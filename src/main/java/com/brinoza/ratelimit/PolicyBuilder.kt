/*
 * Collects a named policy's settings in mutable fields, then build checks them and copies them
 * into an immutable RateLimitPolicy.
 */
package com.brinoza.ratelimit

import io.ktor.server.application.ApplicationCall

class PolicyBuilder(
    private val name: String
) {
    /**
     * The only required setting: build throws if it is still null.
     */
    var bucketFactory: (() -> Limiter)? = null
    var keyExtractor: ClientKeyExtractor = RateLimitKeys.ipKey()
    var scope: LimitScope = LimitScope.PER_KEY
    var escalation: EscalationPolicy? = null
    /**
     * The default never skips, so every call is subject to the policy.
     */
    var skipIf: (ApplicationCall) -> Boolean = { false }
    
    fun build(): RateLimitPolicy {
        // IllegalArgumentException names the policy so the failing configuration can be found.
        val factory = bucketFactory ?: throw IllegalArgumentException(
            "bucketFactory must be set for policy '$name'"
        )
        
        return RateLimitPolicy(
            name = name,
            bucketFactory = factory,
            keyExtractor = keyExtractor,
            scope = scope,
            escalation = escalation,
            skipIf = skipIf
        )
    }
}
