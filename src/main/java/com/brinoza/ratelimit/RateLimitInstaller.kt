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
    trustForwardedHeaders: Boolean,
    policies: List<RateLimitPolicy>,
    enabled: Boolean = true,
    trustProxy: Boolean = trustForwardedHeaders,
    clientKeyResolver: ((ApplicationCall) -> String?)? = null,
) {
    // Keys are configured before the plugin is installed, and loopback addresses are always passed
    // as trusted proxies.
    RateLimitKeys.configure(
        trustProxy = trustProxy,
        trustedProxies = TRUSTED_PROXIES,
        forwardedHeadersDisabled = !trustForwardedHeaders,
        clientKeyResolver = clientKeyResolver,
    )

    // Only enabled is forwarded, so all other settings keep their RateLimitComponentsConfig defaults.
    val components = RateLimitPlugin.install(this) {
        this.isEnabled = enabled
    }

    install(RateLimitingPlugin) {
        this.registry = components.registry
        this.limiter = components.limiter
        this.lockoutStore = components.lockoutStore
        // Rules are added in list order.
        for (policy in policies) {
            addRule(policy)
        }
    }
}

/**
 * Entry point for the application setup; [ipKey] resolves the client key of each call.
 */
object RateLimitInstaller {
    fun install(
        app: Application,
        development: Boolean,
        policies: List<RateLimitPolicy>,
        includeRateLimitByIpUser: Boolean,
        ipKey: (ApplicationCall) -> String?,
    ) {
        app.installRateLimiting(trustForwardedHeaders = development, policies = policies, clientKeyResolver = ipKey)
    }
}
