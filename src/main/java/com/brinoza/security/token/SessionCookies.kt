/*
 * Writes and reads two session cookies through Ktor's request and response. Both setters go
 * through appendCookieHeader and differ only in cookie name and path. clearCookies overwrites both
 * cookies with empty values. It has to reuse each cookie's own path, because a browser replaces
 * only a cookie whose name and path match.
 */
package com.brinoza.security.token

import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall

/**
 * Sets the primary cookie on `/` and the secondary cookie on the configured path.
 * Both are HttpOnly and SameSite=Lax, plus Secure when enabled. `Max-Age` is emitted
 * only for persistent cookies.
 */
class SessionCookies(
    private val primaryCookieName: String,
    private val secondaryCookieName: String,
    private val secure: Boolean,
    private val path: String = "/",
) {
    fun setRootCookie(call: ApplicationCall, value: String, maxAgeSeconds: Int, persistent: Boolean = true) {
        appendCookieHeader(call, primaryCookieName, value, "/", maxAgeSeconds, persistent)
    }

    fun setCookie(call: ApplicationCall, value: String, maxAgeSeconds: Int, persistent: Boolean = true) {
        appendCookieHeader(call, secondaryCookieName, value, path, maxAgeSeconds, persistent)
    }

    fun getPrimaryCookie(call: ApplicationCall): String? = call.request.cookies[primaryCookieName]

    fun getSecondaryCookie(call: ApplicationCall): String? = call.request.cookies[secondaryCookieName]

    fun clearCookies(call: ApplicationCall) {
        appendExpiredCookieHeader(call, primaryCookieName, "/")
        appendExpiredCookieHeader(call, secondaryCookieName, path)
    }

    private fun appendCookieHeader(
        call: ApplicationCall,
        name: String,
        value: String,
        path: String,
        maxAgeSeconds: Int,
        persistent: Boolean,
    ) {
        // The header is appended rather than set, so several Set-Cookie headers can go out in one
        // response, as clearCookies needs.
        call.response.headers.append(HttpHeaders.SetCookie, buildString {
            append(name).append('=').append(value)
            append("; Path=").append(path)
            append("; HttpOnly; SameSite=Lax")
            // Without persistent, no Max-Age is written, so the browser keeps the cookie only for
            // the session and maxAgeSeconds is ignored.
            if (persistent) append("; Max-Age=").append(maxAgeSeconds)
            if (secure) append("; Secure")
        })
    }

    private fun appendExpiredCookieHeader(call: ApplicationCall, name: String, path: String) {
        call.response.headers.append(HttpHeaders.SetCookie, buildString {
            append(name).append("=; Path=").append(path)
            // Max-Age=0 makes the browser delete the cookie at once. The other attributes mirror
            // those used when setting it.
            append("; Max-Age=0; HttpOnly; SameSite=Lax")
            if (secure) append("; Secure")
        })
    }
}
