/*
 * Installs a Ktor application plugin that checks each call against a limiter and turns its verdict
 * into rate-limit headers or a 429 reply. At install time the configured rules are registered with
 * the limiter, registry eviction starts, and a stop hook clears the registry. Each call is
 * screened first: committed responses, OPTIONS requests and excluded paths or patterns pass
 * untouched. In debug mode a POST body may then be read into a call attribute before the limiter
 * is evaluated. A rejection can be escalated through the lockout store's violation count before
 * the custom handler or the default JSON reply runs.
 */
package com.brinoza.ratelimit

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.application.PluginBuilder
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.util.AttributeKey
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import kotlinx.coroutines.delay
import kotlin.reflect.typeOf
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("RateLimitPlugin")

/**
 * Call attribute written by setRateKey; a later put for the same call replaces the earlier key.
 */
val overrideKey = AttributeKey<String>("rateLimitKeyOverride")

/**
 * Sets a custom rate limiting key for the current call.
 */
fun setRateKey(
    call: ApplicationCall,
    key: String,
) {
    call.attributes.put(overrideKey, key)
}

/**
 * Runs on ApplicationStopped and empties the registry.
 */
private fun onStop(
    config: RateLimitConfig,
    application: Application,
) {
    config.registry.clear()
}

private fun install(builder: PluginBuilder<RateLimitConfig>) {
    val config = builder.pluginConfig

    // Rules are added to the limiter in list order, once per plugin install.
    config.rules.forEach { config.limiter.addPolicy(it) }

    config.registry.startEviction(builder.application)

    // With no environment there is no stop hook and the registry is not cleared.
    builder.environment?.monitor?.subscribe(ApplicationStopped) { application ->
        onStop(config, application)
    }

    // The steps below run in order, and any early return leaves the call unlimited and without
    // rate-limit headers.
    builder.onCall { call ->
        if (call.response.isCommitted) return@onCall

        val method = call.request.httpMethod
        // OPTIONS requests are never counted.
        if (method == HttpMethod.Options) return@onCall

        val path = call.request.path()
        // This is a prefix match, so an entry "/health" also excludes "/healthcheck".
        val isExcluded = config.excludedPaths.any { path.startsWith(it) }
        if (isExcluded) return@onCall

        val isExcludedPattern = config.excludedPatterns.any { it.matches(path) }
        if (isExcludedPattern) return@onCall

        // Try to cache body for debug key if applicable
        if (config.debug && method == HttpMethod.Post) {
            try {
                val charset =
                    try {
                        // Falls back to UTF-8 when the Content-Type has no charset.
                        call.request.contentCharset() ?: Charsets.UTF_8
                    } catch (e: BadContentTypeFormatException) {
                        // The outer catch below swallows this too, so a malformed Content-Type
                        // only skips body caching.
                        throw BadRequestException("Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}", e)
                    }

                val content =
                    call.receiveNullable<ByteReadChannel>()?.readRemaining()?.readText(charset)
                        ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())

                // Stores the decoded body text under cachedBodyKey for later reads in the same
                // call.
                call.attributes.put(AttributeKeys.cachedBodyKey, content)
            } catch (e: Exception) {
                // Silent fail on body cache failure during peeking
            }
        }

        val decision = config.limiter.evaluate(call)

        when (decision) {
            is RateDecision.Allowed -> {
                if (config.enabled) {
                    // Only the first policy result's numbers reach the headers, even if several
                    // policies were evaluated.
                    val result = decision.policyResults.firstOrNull()
                    if (result != null) {
                        when (result.decision) {
                            is RateLimitDecision.Allowed -> {
                                // Setting headers on a response that is already committed throws,
                                // so the headers are skipped and only a debug line is logged.
                                try {
                                    call.response.header("X-RateLimit-Limit", result.decision.limit.toString())
                                    call.response.header("X-RateLimit-Remaining", result.decision.remaining.toString())
                                    call.response.header("X-RateLimit-Reset", result.decision.resetAt.epochSecond.toString())
                                } catch (e: UnsupportedOperationException) {
                                    logger.debug("Could not set rate limit headers: response already committed")
                                }
                            }
                            else -> {}
                        }
                    }
                }
            }
            is RateDecision.Rejected -> {
                // Check for adaptive escalation
                val escalationAction =
                    config.lockoutStore?.let { lockouts ->
                        config.rules
                            .find { it.name == decision.policy }
                            ?.escalation
                            ?.let { escalation ->
                                val violations =
                                    lockouts.getViolationCount(
                                        decision.key,
                                    )
                                // The hard threshold is checked first. With soft 3 and hard 5, a
                                // count of 4 gives softAction and 6 gives hardAction. With no
                                // lockout store, no matching rule name or no escalation, the
                                // action is null.
                                when {
                                    violations >= escalation.hardThreshold -> escalation.hardAction
                                    violations >= escalation.softThreshold -> escalation.softAction
                                    else -> null
                                }
                            }
                    }

                when (escalationAction) {
                    is EscalationAction.Delay -> {
                        logger.debug("Applying delay of ${escalationAction.delayMs}ms for ${decision.key}")
                        // After the pause, execution falls through to the normal rejection below.
                        delay(escalationAction.delayMs)
                    }
                    is EscalationAction.RequireCaptcha -> {
                        // Integer division of milliseconds: 2500 ms becomes "2", and anything
                        // under 1000 ms becomes "0".
                        call.response.header("Retry-After", (decision.decision.retryAfterMs / 1000).toString())
                        val captchaResponse =
                            RateLimitResponse(
                                error = "Rate limit exceeded",
                                retryAfter = decision.decision.retryAfterMs / 1000,
                                requiresCaptcha = true,
                            )
                        call.response.status(HttpStatusCode.TooManyRequests)
                        call.respond(captchaResponse)
                        // Returning here skips both the custom handler and the default reply.
                        return@onCall
                    }
                    else -> {
                    }
                }

                // A custom handler takes over completely, so none of the default headers, status
                // or body is set.
                if (config.handler != null) {
                    config.handler!!.invoke(call, decision)
                } else {
                    call.response.header("Retry-After", (decision.decision.retryAfterMs / 1000).toString())

                    if (config.enabled) {
                        call.response.header("X-RateLimit-Limit", decision.decision.limit.toString())
                        // A rejected call always reports zero remaining.
                        call.response.header("X-RateLimit-Remaining", "0")
                        call.response.header("X-RateLimit-Reset", decision.decision.resetAt.epochSecond.toString())
                    }

                    call.response.status(HttpStatusCode.TooManyRequests)

                    val default =
                        RateLimitResponse(
                            error = "Rate limit exceeded",
                            retryAfter = decision.decision.retryAfterMs / 1000,
                        )
                    call.respond(default)
                }
            }
        }
    }
}

/**
 * Each install builds a fresh RateLimitConfig, and install wires it into the application.
 */
val RateLimitingPlugin: ApplicationPlugin<RateLimitConfig> =
    createApplicationPlugin(name = "RateLimit", createConfiguration = ::RateLimitConfig, body = ::install)
