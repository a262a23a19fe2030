/*
 * Serves the /auth HTTP endpoints of a Burrow: client configuration, a redirect to the account
 * page, the signed-in user's profile, and sign-out. Each handler reads the claimed identity from
 * the access store per request; /config answers 409 and /me answers 401 when none exists, while
 * /account still redirects. /me joins the authenticated principal with buildInfo, which derives
 * the host and display name shown to clients. Logout asks the gate client to end the bearer
 * token's session, records an audit event, and returns the gate's sign-out address.
 */
package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.auth.Outcome
import com.brinoza.burrow.access.auth.extractBearerToken
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.burrow.platform.http.RequestOrigin.getBaseUrl
import com.brinoza.burrow.platform.http.RequestOrigin.getBaseUrlWithPort
import com.brinoza.burrow.platform.network.LocalAddressResolver
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Lets callers mount the routes without extension-call syntax by delegating to
 * Route.mountAuthRoutes.
 */
object AuthRoutes {
    fun mountAuthRoutes(route: Route, services: AppServices) = route.mountAuthRoutes(services)
}

fun Route.mountAuthRoutes(
    services: AppServices,
) {
    route("/auth") {
        registerAuthEndpoints(services)
    }
}

private fun Route.registerAuthEndpoints(
    services: AppServices,
) {
    get("/config") {
        val identity = services.accessStore.findIdentity()
        if (identity == null) {
            call.respond(HttpStatusCode.Conflict, ApiError("This Burrow isn't claimed yet."))
            return@get
        }
        services.originRefresher.refresh()
        // The same gate URL fills both URL fields of the config.
        call.respond(HttpStatusCode.OK, AuthConfig(identity.slug, services.gateUrl, services.gateUrl))
    }

    get("/account") {
        val slug = services.accessStore.findIdentity()?.slug
        // With no identity the query is empty and the redirect goes to a bare /account; a slug is
        // URL-encoded into the from parameter.
        val query = slug
            ?.let { "?from=" + URLEncoder.encode(it, StandardCharsets.UTF_8) }
            .orEmpty()
        call.respondRedirect("${services.gateUrl}/account$query")
    }

    get("/me") {
        // The run block answers 401 and returns from the whole get handler, so nothing below runs
        // without a principal.
        val principal =
            services.principalResolver.authenticateRequest(call)
                ?: run {
                    call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthenticated"))
                    return@get
                }

        // A missing identity gets the same 401 body as a missing principal.
        val identity = services.accessStore.findIdentity()
        if (identity == null) {
            call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthenticated"))
            return@get
        }

        val settings = services.settingsStore.settings
        // Capabilities are mapped to wire keys and sorted, so their order in the response does not
        // depend on the principal's collection.
        call.respond(
            HttpStatusCode.OK,
            MeResponse(
                accountId = principal.accountId,
                username = principal.username,
                email = principal.email,
                avatar = principal.avatar,
                burrow =
                    buildInfo(
                        slug = identity.slug,
                        baseUrl = getBaseUrl(call),
                        apiBase = getBaseUrlWithPort(call, services.port),
                        version = services.version,
                        displayName = settings.displayName,
                        localAddress =
                            LocalAddressResolver
                                .localAddress
                                ?.let { "$it:${services.port}" },
                        timeFormat = settings.timeFormat,
                    ),
                capabilities = principal.capabilities.map { it.wireKey() }.sorted(),
                owner = principal.owner,
                role = principal.role,
            ),
        )
    }

    post("/logout") {
        // The principal is resolved before the gate call, so the audit entry can still name the
        // actor after the token's session ends; a failed resolution does not stop the sign-out.
        val principal = services.principalResolver.authenticateRequest(call)
        val token = extractBearerToken(call)
        val identity = services.accessStore.findIdentity()
        // Without a token or an identity the gate is never called and the handler still answers
        // 200.
        if (token != null && identity != null) {
            when (
                services.burrowGateClient.logout(identity.slug, identity.handoffSecret, token)
            ) {
                is Outcome.Ok, Outcome.Denied -> Unit
                // Ok and Denied both count as signed out; only Unavailable (503) and Refused (502)
                // end the request early.
                Outcome.Unavailable -> {
                    call.respond(
                        HttpStatusCode.ServiceUnavailable,
                        ApiError("RatelKey couldn't confirm sign-out. Try again."),
                    )
                    return@post
                }

                is Outcome.Refused -> {
                    call.respond(HttpStatusCode.BadGateway, ApiError("Couldn't sign out."))
                    return@post
                }
            }
        }

        // The sign-out is audited only for a resolved principal, inside its own database
        // transaction.
        principal?.let {
            transaction {
                services.auditLog.record(
                    it.toAuditActor(),
                    AuditEvent.SignOut,
                    ip = ClientAddressResolver.resolveClientAddress(call),
                )
            }
        }

        call.respond(
            HttpStatusCode.OK,
            SignedOutResponse(
                next = "${services.gateUrl.trimEnd('/')}/signout",
            ),
        )
    }
}

fun buildInfo(
    slug: String,
    baseUrl: String,
    apiBase: String,
    version: String,
    displayName: String?,
    localAddress: String?,
    timeFormat: String,
): BurrowInfo {
    val host = runCatching { URI(baseUrl).authority }.getOrNull()?.takeIf { it.isNotBlank() } ?: baseUrl
    // A loopback host is replaced by the local network address when one is known
    val displayHost = if (localAddress != null && isLocalHost(host)) localAddress else host
    // A blank display name falls back to the slug with its first character uppercased, so "den"
    // becomes "Den"; an empty slug stays empty.
    val resolvedDisplayName =
        when {
            !displayName.isNullOrBlank() -> displayName
            slug.isEmpty() -> slug
            else -> slug.take(1).uppercase(Locale.ROOT) + slug.drop(1)
        }
    return BurrowInfo(
        slug = slug,
        name = resolvedDisplayName,
        host = displayHost,
        apiBase = apiBase,
        localAddress = localAddress,
        version = version,
        timeFormat = timeFormat,
    )
}

private fun isLocalHost(host: String): Boolean {
    // Dropping from the last colon turns "localhost:8080" into "localhost" and "[::1]:8080" into
    // "[::1]", whose brackets are then trimmed to "::1".
    val hostWithoutPort = host.substringBeforeLast(":")
    return hostWithoutPort.trim('[', ']') in setOf("localhost", "127.0.0.1", "::1", "0.0.0.0")
}
