/*
 * Registers the Ktor routes for the caller's auth posture, for account changes and for avatar
 * images. The posture and avatar handlers first authenticate the caller through the principal
 * resolver, then load the stored identity, then call the gate client with that identity's slug and
 * handoff secret. Each failure step returns a JSON ApiError with a fixed status. The change routes
 * pass the call to a separate handler object. Avatar results are kept in one process-wide map
 * shared by all requests.
 */
package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.auth.BurrowGateClient
import com.brinoza.burrow.access.auth.Outcome
import com.brinoza.burrow.access.auth.PrincipalResolver
import com.brinoza.burrow.access.auth.extractBearerToken
import com.brinoza.burrow.access.identity.AccessStore
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.concurrent.ConcurrentHashMap

/**
 * Both functions delegate to top-level functions. register does not add the avatar route, so a
 * caller that wants avatars must also call registerAvatarRoute.
 */
object AccountRoutes {
    fun register(route: Route, services: AppServices) = registerAccount(route, services)

    fun registerAvatarRoute(route: Route, services: AppServices) = registerAvatar(route, services)
}

fun registerAccount(route: Route, services: AppServices) {
    // The posture route uses its full path on the outer route, so it sits beside the /v1/account
    // block below, not inside it.
    registerPostureRoute(route, services.principalResolver, services.accessStore, services.burrowGateClient)
    route.route("/v1/account") {
        registerAccountRoutes(services, this)
    }
}

/**
 * `/v1/account/posture`: returns the caller's own auth posture. The caller's bearer
 * token is forwarded along with the current identity.
 */
fun registerPostureRoute(
    route: Route,
    resolver: PrincipalResolver,
    store: AccessStore,
    client: BurrowGateClient,
) {
    route.get("/v1/account/posture") {
        // Only a null result matters here. The resolved principal is not used afterwards, and the
        // identity comes from the store instead.
        if (resolver.authenticateRequest(call) == null) {
            call.response.status(HttpStatusCode.Unauthorized)
            return@get call.respond(ApiError("Unauthenticated"))
        }
        // The raw bearer value is read again because the gate client needs it. A request that
        // authenticates some other way and has no bearer token still gets 401.
        val bearer = extractBearerToken(call)
        if (bearer == null) {
            call.response.status(HttpStatusCode.Unauthorized)
            return@get call.respond(ApiError("Unauthenticated"))
        }
        val identity = store.findIdentity()
        if (identity == null) {
            call.response.status(HttpStatusCode.Unauthorized)
            return@get call.respond(ApiError("Unauthenticated"))
        }
        // Upstream outcomes map to statuses as follows: Ok gives 200 with the posture body, Denied
        // gives 401, Refused gives 403 with the upstream message, and Unavailable gives 502.
        when (val posture = client.getAuthPosture(identity.slug, identity.handoffSecret, bearer)) {
            is Outcome.Ok -> {
                call.response.status(HttpStatusCode.OK)
                call.respond(posture.value)
            }
            Outcome.Denied -> {
                call.response.status(HttpStatusCode.Unauthorized)
                call.respond(ApiError("Unauthenticated"))
            }
            is Outcome.Refused -> {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiError(posture.message))
            }
            Outcome.Unavailable -> {
                call.response.status(HttpStatusCode.BadGateway)
                call.respond(ApiError("Can't reach RatelKey"))
            }
        }
    }
}

// Account change routes under /v1/account.
private fun registerAccountRoutes(services: AppServices, route: Route) {
    // A new handler is built for each request, so no handler state carries over between calls.
    route.post("/username") { UsernameChangeHandler(services).handle(this) }
    route.post("/avatar") { AvatarChangeHandler(services).runWith(this) }
    route.post("/password") { PasswordChangeHandler(services).run(this) }
}

// In-memory cache of avatar content type and bytes, keyed by avatar id; cleared once it
// grows past 64 entries.
private val avatarCache = ConcurrentHashMap<String, Pair<String, ByteArray>>()

/**
 * `/v1/avatars/{id}`: serves an avatar image as opaque bytes to an authenticated caller.
 * Returns a JSON 404 for a missing, blank or unknown id.
 */
fun registerAvatar(route: Route, services: AppServices) {
    route.get("/v1/avatars/{id}") {
        if (services.principalResolver.authenticateRequest(call) == null) {
            call.response.status(HttpStatusCode.Unauthorized)
            return@get call.respond(ApiError("Unauthenticated"))
        }
        val identity = services.accessStore.findIdentity()
        if (identity == null) {
            call.response.status(HttpStatusCode.Unauthorized)
            return@get call.respond(ApiError("Unauthenticated"))
        }
        val avatarId = call.parameters["id"]
        if (avatarId.isNullOrBlank()) {
            call.response.status(HttpStatusCode.NotFound)
            return@get call.respond(ApiError("Not found"))
        }
        // On a cache hit the gate client is not called. On a miss, only a non-null fetch result is
        // stored, so a missing avatar is fetched again on every request.
        val cached = avatarCache[avatarId]
            ?: services.burrowGateClient
                .fetchAvatarBytes(identity.slug, identity.handoffSecret, avatarId)
                ?.also {
                    // The size is checked before the insert. At 64 entries the check fails and the
                    // insert makes 65. The next miss sees 65, clears the whole map and leaves 1
                    // entry.
                    if (avatarCache.size > 64) avatarCache.clear()
                    avatarCache[avatarId] = it
                }
        if (cached == null) {
            call.response.status(HttpStatusCode.NotFound)
            return@get call.respond(ApiError("Not found"))
        }
        // Let the browser cache the image for a long time.
        call.response.header(HttpHeaders.CacheControl, "private, max-age=31536000, immutable")
        // The stored content type is sent unchanged, so the type returned by the gate client
        // decides how the browser reads the bytes.
        call.respondBytes(cached.second, ContentType.parse(cached.first))
    }
}
