/*
 * Installs the server-wide plugins in a set order: security headers, JSON negotiation, call
 * logging, a per-call Content Security Policy, rate limiting, a body-size cap, an IO interceptor
 * and status pages. The development flag reaches only the headers and the rate limiter.
 */
package com.brinoza.burrow.platform.http

import com.brinoza.ratelimit.RateLimitInstaller
import com.brinoza.ratelimit.RateLimitPolicies
import com.brinoza.security.ContentSecurityPolicy
import com.brinoza.security.CspNonce
import com.brinoza.security.RequestHardening
import com.brinoza.security.SecurityHeaders
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.calllogging.CallLogging
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import org.slf4j.event.Level

/**
 * Cap of 1,048,576 bytes (1 MiB), returned for every call regardless of route.
 */
private const val maxRequestBytes = 1_048_576L

object ApplicationSetup {
  fun install(application: Application, development: Boolean, additionalConnectSources: List<String> = emptyList()) =
    application.install(development, additionalConnectSources)
}

fun Application.install(
  development: Boolean,
  additionalConnectSources: List<String> = emptyList(),
) {
  SecurityHeaders.install(this, development, robotsTag = true)

  install(ContentNegotiation) { json(Json { configureJson(this) }) }

  install(CallLogging) { level = Level.INFO }

  // API paths get the default policy. Other paths get a fresh nonce, stored under
  // CspNonce.NonceKey so later handling of the same call can reuse the value placed in the policy.
  ContentSecurityPolicy.install(this) { call ->
    if (WebRoutes.isApiPath(call.request.path())) {
      ContentSecurityPolicy.defaultPolicy()
    } else {
      val nonce = CspNonce.generateNonce()
      call.attributes.put(CspNonce.NonceKey, nonce)
      ContentSecurityPolicy.buildPolicy(nonce, additionalConnectSources, true)
    }
  }

  // Limits are keyed by the address ClientAddressResolver returns, with combined IP-and-user
  // limiting switched off.
  RateLimitInstaller.install(
    this,
    development = development,
    policies = RateLimitPolicies.burrowAuthPolicies(),
    includeRateLimitByIpUser = false,
    ipKey = { call -> ClientAddressResolver.resolveClientAddress(call) },
  )

  RequestHardening.installBodyLimit(this, bodyLimits = { _ -> maxRequestBytes })

  RequestHardening.installIoInterceptor(this)

  RequestHardening.installStatusPages(this)
}

/**
 * Unknown keys are skipped instead of failing decoding, and output is compact.
 */
private fun configureJson(builder: JsonBuilder) {
  builder.ignoreUnknownKeys = true
  builder.prettyPrint = false
}
