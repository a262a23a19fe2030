package com.brinoza.ratelimit

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install

// Loopback addresses, always passed as trusted proxy ranges.
private val TRUSTED_PROXIES = listOf("127.0.0.1/32", "::1/128")

/**
 * Install rate limiting for a given policy set.
 */
fun Application.installRateLimiting(
    trustedProxies: Boolean,
    policies: List<RateLimitPolicy>,
    enabled: Boolean = true,
    trustProxy: Boolean = trustedProxies,
    clientKeyResolver: ((ApplicationCall) -> String?)? = null,
) {
    // Keys are configured before the plugin is installed, and loopback addresses are always passed
    // as trusted proxies.
    RateLimitKeys.configure(
        trustProxyValue = trustProxy,
        trustedProxyCidrs = TRUSTED_PROXIES,
        forwardedHeadersDisabled = trustedProxies,
        clientKeyResolver = clientKeyResolver,
    )

    // Only enabled is forwarded, so all other settings keep their RateLimitConfig2 defaults.
    val components = RateLimitPlugin.install(this) {
        this.enabled = enabled
    }

    install(RateLimitingPlugin) {
        this.window = components.registry
        this.limiter = components.limiter
        this.lockoutStore = components.lockoutStore
        // Rules are added in list order.
        for (policy in policies) {
            addRule(policy)
        }
    }
}
