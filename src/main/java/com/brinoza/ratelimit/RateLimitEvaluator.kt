package com.brinoza.ratelimit

import io.ktor.server.application.ApplicationCall
import org.slf4j.LoggerFactory

/**
 * Evaluates rate limit policies against incoming requests.
 *
 * Supports hierarchical policies where multiple policies can apply simultaneously.
 * All applicable policies must allow the request for it to proceed.
 *
 * ## Policy Hierarchy Example
 * ```
 * Policy 1: IP:192.168.1.1 → 100 rpm
 * Policy 2: Token:abc123 → 1000 rpm
 * Policy 3: Route:/api/expensive → 10 rpm
 *
 * For request: POST /api/expensive with token abc123 from 192.168.1.1
 * Result: Rejected if Policy 3 (route) exhausted, even if IP/token have capacity
 * ```
 *
 * ## Thread Safety
 * Uses [BucketRegistry] internally for thread-safe bucket management.
 */
class RateLimitEvaluator(
    private val registry: BucketRegistry,
    private val lockouts: EscalationManager? = null
) {
    private val log = LoggerFactory.getLogger(RateLimitEvaluator::class.java)
    private val policies = mutableListOf<RateLimitPolicy>()

    /**
     * Adds a policy to the evaluator.
     */
    fun addPolicy(policy: RateLimitPolicy): RateLimitEvaluator = apply {
        policies.add(policy)
    }

    /**
     * Adds multiple policies.
     */
    fun addPolicies(vararg policies: RateLimitPolicy): RateLimitEvaluator = apply {
        this.policies.addAll(policies)
    }

    /**
     * Evaluates all applicable policies for this call.
     * All policies must allow the request for it to proceed.
     *
     * @return EvaluationResult containing all decisions
     */
    fun evaluate(call: ApplicationCall): RateDecision {
        val applicablePolicies = mutableListOf<ApplicablePolicy>()

        for (policy in policies) {
            // A null key means the policy does not apply to this call.
            val key = policy.keyFor(call) ?: continue

            // Check escalation lockouts first
            if (lockouts != null && policy.escalation != null) {
                // A lockout rejects before the bucket of this or any later policy is touched, and
                // isLockout sets it apart from ordinary rejections.
                val lockout = lockouts.getActiveLockout(key)
                if (lockout != null) {
                    return RateDecision.Rejected(
                        policy = policy.name,
                        key = key,
                        decision = RateLimitDecision.Rejected(
                            lockout.remainingMs,
                            lockout.expiresAt,
                            0,
                            "Locked out due to repeated violations"
                        ),
                        isLockout = true
                    )
                }
            }

            // The bucket is created on a registry miss even when the request is rejected later.
            val bucket = registry.getOrCreate(key, policy.bucketFactory)
            applicablePolicies.add(ApplicablePolicy(policy, key, bucket))
        }

        // Fast path: no applicable policies
        if (applicablePolicies.isEmpty()) {
            return RateDecision.Allowed(emptyList())
        }

        // Permits already taken by the trial acquire below; the consume pass reuses them.
        val acquired = arrayOfNulls<RateLimitDecision>(applicablePolicies.size)

        // Check all policies - fail on first rejection
        for ((i, ap) in applicablePolicies.withIndex()) {
            if (ap.bucket.state.available < 1.0) {
                // A trial acquire is made only when the state shows under one token; a rejection
                // returns before the consume pass below, and an allowance is the consumed permit.
                val decision = ap.bucket.tryAcquire()
                if (decision is RateLimitDecision.Rejected) {
                    // Record violation for escalation
                    if (lockouts != null && ap.policy.escalation != null) {
                        // Violations count toward lockouts only for policies with escalation set.
                        lockouts.recordViolation(ap.key, ap.policy)
                    }

                    return RateDecision.Rejected(
                        policy = ap.policy.name,
                        key = ap.key,
                        decision = decision,
                        isLockout = false
                    )
                }
                acquired[i] = decision
            }
        }

        // All policies allowed - now consume those not yet acquired
        val results = applicablePolicies.mapIndexed { i, ap ->
            PolicyResult(
                policy = ap.policy.name,
                key = ap.key,
                decision = acquired[i] ?: ap.bucket.tryAcquire()
            )
        }

        // Double-check all were allowed (race condition protection)
        val firstRejection = results.find { it.decision is RateLimitDecision.Rejected }
        // Another request can drain a bucket between the check and consume passes; tokens already
        // taken from other buckets in this pass stay consumed.
        if (firstRejection != null) {
            // This shouldn't happen, but handle gracefully
            log.debug("Race condition in rate limit evaluation for ${firstRejection.policy}")

            if (lockouts != null) {
                // Matching by name picks the first policy with that name when names repeat.
                val ap = applicablePolicies.first { it.policy.name == firstRejection.policy }
                if (ap.policy.escalation != null) {
                    lockouts.recordViolation(firstRejection.key, ap.policy)
                }
            }

            // The cast holds because find matched only Rejected decisions.
            return RateDecision.Rejected(
                policy = firstRejection.policy,
                key = firstRejection.key,
                decision = firstRejection.decision as RateLimitDecision.Rejected,
                isLockout = false
            )
        }

        // There is one result per applicable policy, in the order the policies were added.
        return RateDecision.Allowed(results)
    }

    /**
     * Gets the policies configured in this evaluator.
     */
    fun getPolicies(): List<RateLimitPolicy> = policies.toList()

    /**
     * Internal data class for applicable policies before evaluation.
     */
    private data class ApplicablePolicy(
        val policy: RateLimitPolicy,
        val key: String,
        val bucket: Limiter
    )
}
