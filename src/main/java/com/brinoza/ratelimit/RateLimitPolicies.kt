package com.brinoza.ratelimit

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.path
import java.net.URI

/**
 * Per-route rate limit policies.
 *
 * All values hardcoded — not configurable.
 *
 * Burrow policies (n/t: delay of t after n failures):
 * - burst:    5/2s → 900s lockout after 10 failures (login, passkey login/2FA finish)
 * - daily:    5/3s → 86400s lockout after 10 failures (register, passkey signup)
 * - hourly:   3/3s → 3600s lockout after 5 failures (recovery)
 * - fastPath: 10/1s → 900s lockout after 20 failures (claims, auth steps)
 *
 * Employee policies:
 * - burst: 5/2s → 900s lockout after 10 failures (login, set-initial-password)
 */
object RateLimitPolicies {

    // Normalize URL-encoded paths so /auth%2Flogin
    // and /auth/login produce the same policy key.
    // Repeated-slash regex compiled once rather than per request.
    private val repeatedSlashes = Regex("/{2,}")

    /**
     * Decoding runs before slash collapsing, so "/auth%2F%2Flogin" becomes "/auth//login" and then
     * "/auth/login". If URI parsing throws, the raw path is used undecoded.
     */
    private fun normalizePath(rawPath: String): String {
        // Decode percent-encoded paths then normalize repeated slashes.
        // Without this, a client sending /auth%2Flogin could bypass
        // policy key matching that expects /auth/login.
        val decoded = try { URI(rawPath).path ?: rawPath } catch (e: Throwable) { rawPath }
        // Any run of two or more slashes becomes one, e.g. "//auth///login" becomes "/auth/login".
        return decoded.replace(repeatedSlashes, "/")
    }

    // Skips the policy unless the normalized path is exactly one of the given paths.
    private fun notInPaths(vararg paths: String): (ApplicationCall) -> Boolean =
        { call -> normalizePath(call.request.path()) !in paths }

    // Skips the policy unless the normalized path starts with the given prefix.
    private fun notUnderPath(prefix: String): (ApplicationCall) -> Boolean =
        { call -> !normalizePath(call.request.path()).startsWith(prefix) }

    /**
     * IP limiter — 50 req/sec dedicated API ceiling.
     */
    fun ipPolicy(routePrefix: String? = null): RateLimitPolicy {
        // With no prefix the policy never skips, so the 50 req/sec per-IP ceiling covers every
        // path. With a prefix it is a plain startsWith on the normalized path, so "/v1/send" also
        // covers "/v1/send/batch".
        val pathMatcher: (ApplicationCall) -> Boolean = if (routePrefix != null) {
            notUnderPath(routePrefix)
        } else { { _ -> false } }
        // The name is "api_ip" whatever the prefix, so every ipPolicy builds keys of the form
        // "api_ip:<client>".
        return RateLimitPolicy(
            name = "api_ip",
            bucketFactory = { strictBucket() },
            keyExtractor = RateLimitKeys.ipKey(),
            scope = LimitScope.PER_KEY,
            skipIf = pathMatcher,
        )
    }

    /**
     * Global limiter — 1000 req/sec total ceiling.
     */
    fun globalPolicy(): RateLimitPolicy = RateLimitPolicy(
        name = "global",
        bucketFactory = { normalBucket() },
        keyExtractor = RateLimitKeys.ipKey(),
        scope = LimitScope.GLOBAL
    )

    // -- Burrow Policies --

    private fun burstPolicy(name: String, path: String) = RateLimitPolicy(
        name = name,
        bucketFactory = { slowBucket() },
        keyExtractor = RateLimitKeys.ipKey(),
        scope = LimitScope.PER_KEY,
        escalation = EscalationPolicy(
            softThreshold = 5,
            softAction = EscalationAction.Delay(2000),
            hardThreshold = 10,
            hardAction = EscalationAction.Lockout(900_000),
        ),
        skipIf = notInPaths(path)
    )

    /** daily: 5/3s → 86400s — catch-net for account registration */
    private fun dailyPolicy(name: String, path: String) = RateLimitPolicy(
        name = name,
        bucketFactory = { tenBucket() },
        keyExtractor = RateLimitKeys.ipKey(),
        scope = LimitScope.PER_KEY,
        escalation = EscalationPolicy(
            softThreshold = 5,
            softAction = EscalationAction.Delay(3000),
            hardThreshold = 10,
            hardAction = EscalationAction.Lockout(86_400_000),
        ),
        skipIf = notInPaths(path)
    )

    /**
     * hourly: after 3 failures attempts are delayed 3000 ms, and at 5 the key is locked out for
     * 3,600,000 ms (one hour). Separately, the bucket allows 5 requests per hour per client key.
     */
    private fun hourlyPolicy(name: String, path: String) = RateLimitPolicy(
        name = name,
        bucketFactory = { fiveBucket() },
        keyExtractor = RateLimitKeys.ipKey(),
        scope = LimitScope.PER_KEY,
        escalation = EscalationPolicy(
            softThreshold = 3,
            softAction = EscalationAction.Delay(3000),
            hardThreshold = 5,
            hardAction = EscalationAction.Lockout(3_600_000),
        ),
        skipIf = notInPaths(path)
    )

    /** fastPath: 10/1s (precursor claims, auth steps) — applies to every path under the prefix */
    private fun fastPolicy(name: String, path: String) = RateLimitPolicy(
        name = name,
        bucketFactory = { fastBucket() },
        keyExtractor = RateLimitKeys.ipKey(),
        scope = LimitScope.PER_KEY,
        escalation = EscalationPolicy(
            softThreshold = 10,
            softAction = EscalationAction.Delay(1000),
            hardThreshold = 20,
            hardAction = EscalationAction.Lockout(900_000),
        ),
        skipIf = notUnderPath(path)
    )

    /** Full Burrow policy set: burrow-specific routes + generic IP/global. */
    fun burrowPolicies(): List<RateLimitPolicy> = listOf(
        burstPolicy("burrow_login_ip", "/auth/login"),           // burst: 5/2s
        dailyPolicy("burrow_register_ip", "/auth/register"),      // daily: 5/3s
        fastPolicy("burrow_claim_ip", "/claim/"),                 // fastPath: 10/1s
        fastPolicy("burrow_passkey_ip", "/auth/passkeys"),        // fastPath: 10/1s
        fastPolicy("burrow_passkey_login_ip", "/auth/passkey-login"), // fastPath: 10/1s
        burstPolicy("burrow_passkey_login_finish_ip", "/auth/passkey-login/finish"), // burst: 5/2s
        burstPolicy("burrow_passkey_2fa_finish_ip", "/auth/passkey-2fa/finish"),    // burst: 5/2s
        dailyPolicy("burrow_passkey_signup_ip", "/auth/passkey-signup/finish"), // daily: 5/3s
        hourlyPolicy("burrow_recovery_ip", "/auth/recover"),      // hourly: 3/3s
        fastPolicy("burrow_verify_email_ip", "/auth/verify-email"),// fastPath: 10/1s
        fastPolicy("burrow_site_ip", "/auth/site"),               // fastPath: 10/1s
        ipPolicy(),
        globalPolicy(),
    )

    /** Full Employee policy set: employee-specific routes + generic IP/global. */
    fun employeePolicies(): List<RateLimitPolicy> = listOf(
        burstPolicy("employee_login_ip", "/auth/login"),         // burst: 5/2s
        burstPolicy("employee_set_initial_password_ip", "/auth/set-initial-password"), // burst: 5/2s
        ipPolicy(),
        globalPolicy(),
    )

    /** Minimal: auth + claim + ip + global. */
    fun burrowAuthPolicies(): List<RateLimitPolicy> = listOf(
        fastPolicy("burrow_auth_ip", "/auth/"),                  // fastPath: 10/1s
        fastPolicy("burrow_claim_ip", "/claim/"),                 // fastPath: 10/1s
        ipPolicy(),
        globalPolicy(),
    )

    /**
     * Dashboard, report, status, health and search share one shape: a per-IP limit on every path
     * plus the global ceiling.
     */
    fun dashboardPolicies(): List<RateLimitPolicy> = listOf(ipPolicy(), globalPolicy())

    fun reportPolicies(): List<RateLimitPolicy> = listOf(ipPolicy(), globalPolicy())

    fun statusPolicies(): List<RateLimitPolicy> = listOf(ipPolicy(), globalPolicy())

    fun healthPolicies(): List<RateLimitPolicy> = listOf(ipPolicy(), globalPolicy())

    /**
     * Global ceiling only, with no per-client limit.
     */
    fun globalPolicyList(): List<RateLimitPolicy> = listOf(globalPolicy())

    /**
     * The per-IP limit applies only under this prefix, while the global ceiling still covers every
     * path. Send and lookup follow the same pattern.
     */
    fun ingestPolicies(): List<RateLimitPolicy> = listOf(ipPolicy("/v1/ingest"), globalPolicy())

    fun sendPolicies(): List<RateLimitPolicy> = listOf(ipPolicy("/v1/send"), globalPolicy())

    fun lookupPolicies(): List<RateLimitPolicy> = listOf(ipPolicy("/v1/lookup"), globalPolicy())

    fun searchPolicies(): List<RateLimitPolicy> = listOf(ipPolicy(), globalPolicy())

    // -- Bucket factories --

    /** 50 req/sec, burst 100. For dedicated API integrations. */
    private fun strictBucket() = GcraLimiter.ofRate(rate = 50.0, burst = 100)

    /** 2s interval, 10s budget. */
    private fun slowBucket() = GcraLimiter(
        emissionIntervalMs = 2000, burstToleranceMs = 10_000
    )

    /** 10 per day sliding window for account creation. */
    private fun tenBucket() = SlidingWindowLimiter.perDay(10)

    /** 5 per hour sliding window for password recovery. */
    private fun fiveBucket() = SlidingWindowLimiter.perHour(5)

    /** 1s interval, 15s budget. */
    private fun fastBucket() = GcraLimiter(emissionIntervalMs = 1000, burstToleranceMs = 15_000)

    /** 1000 req/sec, burst 2000. */
    private fun normalBucket() = GcraLimiter.ofRate(rate = 1000.0, burst = 2000)
}
