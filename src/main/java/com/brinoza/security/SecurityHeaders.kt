/*
 * Installs Ktor's DefaultHeaders plugin with a fixed set of security response headers, and adds
 * X-Robots-Tag and HSTS only when their flags are true.
 */
package com.brinoza.security

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.defaultheaders.DefaultHeaders

object SecurityHeaders {
    fun install(application: Application, hsts: Boolean, robotsTag: Boolean = false) {
        application.install(DefaultHeaders) {
            header("X-Content-Type-Options", "nosniff")
            header("X-Frame-Options", "DENY")
            header("Referrer-Policy", "no-referrer")
            // X-Robots-Tag is sent only when robotsTag is true.
            if (robotsTag) {
                header("X-Robots-Tag", "noindex, nofollow")
            }
            header("Cache-Control", "no-store")
            header("Pragma", "no-cache")
            header(
                "Permissions-Policy",
                "camera=(), microphone=(), geolocation=(), payment=(), usb=(), " +
                    "magnetometer=(), gyroscope=(), accelerometer=(), interest-cohort=()",
            )
            header("Cross-Origin-Opener-Policy", "same-origin")
            if (hsts) {
                // A max-age of 31536000 seconds is one year, and includeSubDomains applies the
                // rule to every subdomain.
                header("Strict-Transport-Security", "max-age=31536000; includeSubDomains")
            }
        }
    }
}
