package com.brinoza.security

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.response.header

/** The nonce for the current call, or the empty string when none is set. */
fun ApplicationCall.getNonce() = attributes.getOrNull(CspNonce.NonceKey) ?: ""

object ContentSecurityPolicy {
    /**
     * Sets a Content-Security-Policy header on every call, computed by [policy].
     */
    fun install(application: Application, policy: (ApplicationCall) -> String) {
        // Runs at the Setup phase, so every call gets the header, and the policy is computed again for
        // each call.
        application.intercept(ApplicationCallPipeline.Setup) { call.response.header("Content-Security-Policy", policy(call)) }
    }

    /** Restrictive default for when no CSP is configured. */
    fun defaultPolicy() = "default-src 'none'; frame-ancestors 'none'"

    /**
     * Builds the page policy. Scripts are limited to the given nonce; inline
     * styles are allowed.
     */
    fun buildPolicy(
        nonce: String,
        extraConnectSources: List<String> = emptyList(),
        embedMedia: Boolean = false,
    ): String {
        // With embedMedia true this yields "img-src 'self' data: blob:".
        val images = "img-src 'self' data:${if (embedMedia) " blob:" else ""}"
        // Entries are joined without checks, so each must be one valid source expression with no ';'.
        // For example, ["wss:"] gives "connect-src 'self' wss:".
        val connect = (listOf("'self'") + extraConnectSources).joinToString(" ")
        return "default-src 'self'; " +
            "script-src 'self' 'nonce-$nonce'; " +
            "style-src 'self' 'unsafe-inline'; " +
            "font-src 'self' data:; " +
            "$images; " +
            "connect-src $connect; " +
            "frame-ancestors 'none'; " +
            "form-action 'self'; " +
            "base-uri 'self'; " +
            "object-src 'none'"
    }
}
