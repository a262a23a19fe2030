package com.brinoza.ratelimit

import io.ktor.server.application.ApplicationCall

/**
 * DSL configuration builder for the rate limiter.
 *
 * Allows customization of:
 * - Key extraction strategy
 * - Custom bucket registry and limiter implementation
 * - Path exclusions (static strings and regex patterns)
 * - Rejection handlers
 * - Global enable/disable
 */
public class RateLimitConfig {
    /**
     * Bucket registry for storing rate limit buckets.
     */
    public var registry: BucketRegistry = BucketRegistry()

    /**
     * Rate limit evaluator.
     */
    public var limiter: RateLimitEvaluator = RateLimitEvaluator(registry)

    /**
     * Custom rejection handler.
     */
    public var handler: (suspend (ApplicationCall, RateDecision.Rejected) -> Unit)? = null

    /**
     * Escalation manager whose violation counts select the escalation action on a rejection.
     */
    public var lockoutStore: EscalationManager? = null

    /**
     * Kept in insertion order, and names are not checked, so two rules with the same name are both
     * kept.
     */
    public val rules: MutableList<RateLimitPolicy> = mutableListOf()

    /**
     * Excluded paths (non-regex).
     */
    public val excludedPaths: MutableList<String> = mutableListOf()

    /**
     * Excluded path patterns (regex).
     */
    public val excludedPatterns: MutableList<Regex> = mutableListOf()

    public fun addRule(rule: RateLimitPolicy) {
        rules.add(rule)
    }

    public fun configureRule(
        name: String,
        configure: PolicyBuilder.() -> Unit,
    ) {
        // The rule is appended only after the configure block returns. If the block throws,
        // nothing is added.
        val builder = PolicyBuilder(name)
        configure(builder)
        rules.add(builder.build())
    }

    /**
     * Global enable/disable switch. Default: true
     */
    public var enabled: Boolean = true

    /**
     * Passive mode switch. Default: false
     */
    public var passive: Boolean = false

    /**
     * Debug switch. Default: false
     */
    public var debug: Boolean = false

    /**
     * Entries are appended as given, so duplicates are kept and a call with no arguments changes
     * nothing.
     */
    public fun addExcludedPaths(vararg paths: String) {
        excludedPaths.addAll(paths)
    }

    /**
     * Adds excluded path patterns.
     */
    public fun addExcludedPatterns(vararg patterns: Regex) {
        // Patterns are appended as given, without deduplication.
        excludedPatterns.addAll(patterns)
    }
}
