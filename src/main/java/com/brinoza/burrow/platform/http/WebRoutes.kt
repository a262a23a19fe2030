package com.brinoza.burrow.platform.http

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.http.content.SPAConfig
import io.ktor.server.http.content.singlePageApplication
import io.ktor.server.request.path
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.route

/*
 * Public HTTP surface: JSON 404 routes for the API prefixes, the SPA served
 * from the `web` resources, and the cache-control policy.
 *
 * The API not-found routes are registered before the SPA fallback in
 * [installRoutes].
 */

object WebRoutes {
    fun isApiPath(path: String): Boolean = com.brinoza.burrow.platform.http.isApiPath(path)
    fun installRoutes(route: Route) = com.brinoza.burrow.platform.http.installRoutes(route)
    fun installCacheControl(application: Application) = com.brinoza.burrow.platform.http.installCacheControl(application)
}

/**
 * Public paths outside the API prefixes. No 404 routes are installed for
 * these, so [isApiPath] recognizes them explicitly to keep cache-control off.
 */
private val publicPaths: List<String> = listOf("/health")

/**
 * True when [path] is one of [publicPaths] or lies below one of [apiPrefixes].
 *
 * A prefix matches only when followed by a `/` (`/v1/...`), so neither `/v1`
 * itself nor a sibling like `/v1extra` counts as an API path.
 * API paths skip the SPA-oriented cache headers.
 */
fun isApiPath(path: String): Boolean =
    path in publicPaths || apiPrefixes.any { prefix -> path.startsWith("$prefix/") }

/** Prefixes whose unmatched paths emit JSON 404 responses; see [isApiPath]. */
val apiPrefixes: List<String> = listOf("/v1", "/auth", "/claim", "/update")

fun installRoutes(route: Route) {
    apiPrefixes.forEach { prefix ->
        route.route("$prefix/{first}") { respondShallowNotFound(this) }
        // Catches unmatched paths two or more segments deep under a prefix, while `{first}` alone
        // covers one segment, so these get a JSON 404 rather than the SPA page.
        route.route("$prefix/{first}/{rest...}") { respondDeepNotFound(this) }
    }
    route.singlePageApplication { configureSinglePage(this) }
}

fun installCacheControl(application: Application) {
    // Setup runs before routing, so the header is set before any handler responds.
    application.intercept(ApplicationCallPipeline.ApplicationPhase.Setup) {
        val path = call.request.path()
        // API and public paths get no Cache-Control header from here.
        if (isApiPath(path)) return@intercept
        val cacheControl =
            when {
                // 365 * 24 * 60 * 60 = 31,536,000 seconds, one year; `immutable` fits only if
                // files under /assets/ never change content under the same name.
                path.startsWith("/assets/") -> "public, max-age=${365 * 24 * 60 * 60}, immutable"
                else -> "no-store, must-revalidate"
            }
        call.response.header(HttpHeaders.CacheControl, cacheControl)
    }
}

private fun respondShallowNotFound(route: Route) {
    route.handle {
        // Without this the ApiError body would go out as 200.
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiError("Unknown endpoint"))
    }
}

private fun respondDeepNotFound(route: Route) {
    route.handle {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ApiError("Unknown endpoint"))
    }
}

private fun configureSinglePage(config: SPAConfig) {
    config.useResources = true
    config.filesPath = "web"
    config.defaultPage = "index.html"
    config.applicationRoute = "/"
}
