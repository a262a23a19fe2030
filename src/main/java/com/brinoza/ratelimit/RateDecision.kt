package com.brinoza.ratelimit

import java.time.Instant

/**
 * Final decision combining all attached policies.
 *
 * Either:
 *  - [Allowed]  — every policy passed; caller may proceed.
 *  - [Rejected] — at least one policy denied; carries the denying policy,
 *                 the exhausted key and the retry timing.
 */
sealed class RateDecision {

    /**
     * Populated when the request passes all policies.
     *
     * @property policyResults  Per-policy decisions for observability/tracing.
     */
    data class Allowed(
        val policyResults: List<PolicyResult>,
    ) : RateDecision() {
        /** The minimum remaining tokens across all policies. */
        val minRemaining: Int
            get() = policyResults
                .mapNotNull { (it.decision as? RateLimitDecision.Allowed)?.remaining }
                .minOrNull() ?: Int.MAX_VALUE

        /** The earliest [RateLimitDecision.Allowed.resetAt] across all policies. */
        val earliestResetAt: Instant?
            get() = policyResults
                .mapNotNull { (it.decision as? RateLimitDecision.Allowed)?.resetAt }
                .minOrNull()
    }

    /**
     * Populated when at least one policy denies the request.
     *
     * @property policy       Name of the policy that denied.
     * @property key          Bucket key that was exhausted.
     * @property decision     Full [RateLimitDecision.Rejected] from the denying bucket.
     * @property isLockout    True when the lockout tracker triggered the rejection.
     */
    data class Rejected(
        val policy: String,
        val key: String,
        val decision: RateLimitDecision.Rejected,
        val isLockout: Boolean,
    ) : RateDecision()

    /**
     * Since the class is sealed with only Allowed and Rejected as subclasses, exactly one of these
     * two flags is true for any decision, and a when over the two subclasses needs no else branch.
     */
    val isAllowed: Boolean get() = this is Allowed
    val isRejected: Boolean get() = this is Rejected
}
