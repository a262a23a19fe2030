/*
 * Builds a scheme-and-host base URL for the current request. getBaseUrlWithPort starts from
 * getBaseUrl and, for loopback or wildcard hosts, substitutes the local address when one is known.
 */
package com.brinoza.burrow.platform.http

import com.brinoza.burrow.platform.network.LocalAddressResolver
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin

/**
 * Utility for constructing request origin URLs. Honours reverse proxy headers and ignores
 * forwarded hosts that fail validation, falling back to the connection's own host.
 */
object RequestOrigin {
  private val HOST_PATTERN = Regex("^[A-Za-z0-9.-]+(?::\\d{1,5})?$")
  private val IPV6_HOST_PATTERN = Regex("^\\[[0-9A-Fa-f:]+](?::\\d{1,5})?$")

  private val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "::1", "0.0.0.0")

  fun getBaseUrl(call: ApplicationCall): String {
    // Only the first comma-separated entry counts, and blank values are treated as absent.
    val forwardedProto =
      call.request.headers["X-Forwarded-Proto"]?.substringBefore(',')?.trim()?.takeIf {
        it.isNotBlank()
      }
    val forwardedHost =
      call.request.headers["X-Forwarded-Host"]?.substringBefore(',')?.trim()?.takeIf {
        it.isNotBlank()
      }

    // The forwarded scheme is kept only if it lowercases to http or https.
    val scheme =
      forwardedProto?.lowercase()?.takeIf { it == "http" || it == "https" }
        ?: call.request.origin.scheme

    val origin = call.request.origin
    val effectivePort = origin.serverPort
    val serverHost = origin.serverHost

    // Default ports are dropped, so https on 443 gives the bare host while https on 8443 gives
    // host:8443. A non-positive port also gives the bare host.
    val hostHeaderVal =
      if (
        effectivePort > 0 &&
          !(scheme == "https" && effectivePort == 443) &&
          !(scheme == "http" && effectivePort == 80)
      ) {
        "$serverHost:$effectivePort"
      } else {
        serverHost
      }

    // Validate forwarded host if present
    val resolvedHost =
      if (forwardedHost != null && isValidHost(forwardedHost)) {
        forwardedHost
      } else {
        hostHeaderVal
      }

    return "$scheme://$resolvedHost"
  }

  fun getBaseUrlWithPort(call: ApplicationCall, port: Int): String {
    val baseUrl = getBaseUrl(call)
    val hostPart = baseUrl.substringAfter("://").substringBefore('/')
    val hostname = hostPart.substringBeforeLast(':').removePrefix("[").removeSuffix("]").lowercase()

    return if (hostname in LOCAL_HOSTS) {
      val scheme = baseUrl.substringBefore("://")
      val address = LocalAddressResolver.localAddress
      if (address != null) {
        "$scheme://$address:$port"
      } else {
        baseUrl
      }
    } else {
      baseUrl
    }
  }

  private fun isValidHost(host: String): Boolean {
    return HOST_PATTERN.matches(host) || IPV6_HOST_PATTERN.matches(host)
  }
}
