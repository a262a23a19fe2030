/*
 * Pulls the bearer token out of a request's Authorization header, or returns null.
 */
package com.brinoza.burrow.access.auth

import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall

private const val bearerPrefix = "Bearer "

fun extractBearerToken(call: ApplicationCall): String? {
    val raw = call.request.headers[HttpHeaders.Authorization] ?: return null
    val trimmed = raw.trim()
    if (!trimmed.startsWith(bearerPrefix, ignoreCase = true)) return null
    // For example, "  bearer abc " trims to "bearer abc", matches case-insensitively and yields
    // "abc"; a bare "Bearer" lacks the space and gives null.
    return trimmed.substring(bearerPrefix.length).trim().ifBlank { null }
}
