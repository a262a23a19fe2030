/*
 * Answers GET /health with a fixed "ok" body and service name; no capability check runs, so it
 * responds whenever routing is up.
 */
package com.brinoza.burrow.platform.http

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

object HealthRoutes {
    fun installHealth(route: Route) = com.brinoza.burrow.platform.http.installHealth(route)
}

/**
 * The liveness probe.
 */
fun installHealth(route: Route) {
    route.get("/health") {
        call.respond(HttpStatusCode.OK, HealthResponse(status = "ok", service = "ratel-burrow"))
    }
}
