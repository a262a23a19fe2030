package com.brinoza.burrow.platform.http

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.request.host
import io.ktor.server.request.path
import io.ktor.server.request.uri
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText

/**
 * The trailing slash means removePrefix leaves just the token, so
 * "/.well-known/acme-challenge/abc" yields "abc".
 */
private const val ACME_PREFIX = "/.well-known/acme-challenge/"

object AcmeChallengeRoutes {
    fun installAcmeInterceptor(application: Application, lookup: (String) -> String?) =
        com.brinoza.burrow.platform.http.installAcmeInterceptor(application, lookup)
}

/**
 * HTTP-01 challenge interceptor, installed at the application pipeline's
 * setup phase. Token lookup is delegated to [lookup]; unknown tokens under
 * the ACME prefix return 404. Any other request arriving over plain HTTP
 * is permanently redirected to HTTPS.
 */
fun installAcmeInterceptor(
    application: Application,
    lookup: (String) -> String?,
) {
    // At Setup this runs before routing, so no route sees challenge or plain-HTTP requests.
    application.intercept(ApplicationCallPipeline.ApplicationPhase.Setup) {
        val path = call.request.path()
        if (path.startsWith(ACME_PREFIX)) {
            val authorization = lookup(path.removePrefix(ACME_PREFIX))
            if (authorization != null) {
                call.respondText(authorization)
                // finish() stops the pipeline so nothing later also responds.
                finish()
            } else {
                call.respond(HttpStatusCode.NotFound)
                finish()
            }
            // Challenge paths return before the redirect check, so they are answered over plain
            // HTTP.
            return@intercept
        }
        // The local connection scheme decides the redirect, not X-Forwarded-Proto.
        if (call.request.local.scheme == "http") {
            // The original path and query string are kept.
            val httpsUrl = "https://${call.request.host()}${call.request.uri}"
            call.respondRedirect(httpsUrl, permanent = true)
            finish()
        }
    }
}
