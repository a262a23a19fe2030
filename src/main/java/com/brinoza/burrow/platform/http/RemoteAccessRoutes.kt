package com.brinoza.burrow.platform.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.network.LocalAddressResolver
import com.brinoza.burrow.platform.network.LocalNetworkPolicy
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * The burrow's reach: how the world gets in.
 *
 * Routes under `/v1/remote-access`:
 *
 *  - **Remote Access** (`GET`/`PUT /v1/remote-access`) — local-network
 *    restriction, the WAN port, and reachability diagnostics. The GET also
 *    reports the connection details (LAN URL, internal/published ports,
 *    relay state, remote URL), derived server-side.
 *  - **Burrow Relay** (`PUT /v1/remote-access/relay`) — switches the relay
 *    on or off.
 *
 * All of them are gated on the remote-access surface.
 */
object RemoteAccessRoutes {
    fun registerRoutes(route: Route, services: AppServices) = route.registerRemoteAccessRoutes(services)

    fun installLocalNetworkGuard(app: Application, policy: LocalNetworkPolicy) = app.installLocalNetworkGuard(policy)
}

fun Route.registerRemoteAccessRoutes(services: AppServices) {
    route("/v1/remote-access") {
        defineRemoteAccessRoutes(services, this)
    }
}

/**
 * Connection-confinement guard. When the burrow is restricted to its local
 * network, any request from off-network gets a 403 with a clear reason.
 * The guard rides the plugins phase, ahead of routing, so API and page
 * requests are both refused.
 */
fun Application.installLocalNetworkGuard(policy: LocalNetworkPolicy) {
    intercept(ApplicationCallPipeline.ApplicationPhase.Plugins) {
        val clientAddress = ClientAddressResolver.resolveClientAddress(call)
        if (!policy.isAllowed(clientAddress)) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ApiError("This burrow is restricted to its local network. Reach it from that network."))
            // finish() ends the pipeline here, so routing and later phases never run for a refused
            // request.
            finish()
        }
    }
}

private fun defineRemoteAccessRoutes(services: AppServices, route: Route) {
    route.get {
        services.principalResolver.requireCapability(call, BurrowSurface.REMOTE_ACCESS, Verb.READ) ?: return@get
        val settings = services.settingsStore.settings
        val port = services.port
        // Connection details are derived here, server-side, so the UI
        // renders what it is given. The listen port is internal; the
        // published port is the WAN port, defaulting to the listen port
        // until the owner overrides it.
        val siteUrl = LocalAddressResolver.localAddress?.let { ip -> "$ip:$port" }
        // The published port is the WAN port. With no override it equals the listen port, so an
        // unset remoteAccessPort and the default port read the same to the UI.
        val publishedPort = settings.remoteAccessPort ?: port
        val requesterIsLocal = LocalAddressResolver.isLocalAddress(
            ClientAddressResolver.resolveClientAddress(call),
        )
        // The remote URL is derived from the burrow's slug and the base
        // domain, when both are known.
        val authSession = services.authSession
        // relayActive only says whether an auth session object is present. It is independent of
        // settings.relayEnabled, so the two can disagree.
        val relayActive = authSession != null
        val baseDomain = services.relayDomain
        // This is null unless both the base domain and an identity slug exist. For example, slug
        // "den" and domain "example.org" give "den.example.org".
        val remoteUrl = baseDomain?.let { domain ->
            services.accessStore.findIdentity()?.slug?.let { slug -> "$slug.$domain" }
        }
        call.response.status(HttpStatusCode.OK)
        call.respond(
            RemoteAccessView(
                restrictToLocalNetwork = settings.restrictToLocalNetwork,
                localAddress = siteUrl,
                bindPort = port,
                port = publishedPort,
                callerIsLocal = requesterIsLocal,
                relayAvailable = relayActive,
                relayEnabled = settings.relayEnabled,
                relayAddress = remoteUrl,
            ),
        )
    }

    // "Can a peer actually reach this burrow?" check, for the Burrow Relay
    // section. Skipped while the local-network restriction is on.
    route.get("/reachability") {
        services.principalResolver.requireCapability(call, BurrowSurface.REMOTE_ACCESS, Verb.READ) ?: return@get
        val settings = services.settingsStore.settings
        // While restricted, the check is never run and enabled is false, so the UI can tell
        // "skipped" apart from "failed".
        if (settings.restrictToLocalNetwork) {
            call.response.status(HttpStatusCode.OK)
            call.respond(
                ReachabilityView(enabled = false, reachable = false, publicIp = null, remoteUrl = null, reason = "local-only"),
            )
            return@get
        }
        val identity = services.accessStore.findIdentity()
        // A missing identity is reported exactly like a failed check, since there is no slug or
        // secret to check with.
        if (identity == null) {
            call.response.status(HttpStatusCode.OK)
            call.respond(
                ReachabilityView(enabled = true, reachable = false, publicIp = null, remoteUrl = null, reason = "check-failed"),
            )
            return@get
        }
        val port = settings.remoteAccessPort ?: services.port
        val result = services.burrowGateClient.getReachability(
            burrowId = identity.slug,
            signingKey = identity.handoffSecret,
            port = port,
        )
        if (result == null) {
            // A failed check is a soft result, not an error.
            call.response.status(HttpStatusCode.OK)
            call.respond(
                ReachabilityView(enabled = true, reachable = false, publicIp = null, remoteUrl = null, reason = "check-failed"),
            )
            return@get
        }
        // If the checker reports a private address, it is swapped for this burrow's LAN address
        // when one is known. Otherwise it is kept as reported.
        val publicAddress = result.publicIp?.let { ip ->
            if (LocalAddressResolver.isLocalAddress(ip)) (LocalAddressResolver.localAddress ?: ip) else ip
        }
        // The scheme follows whether TLS is configured.
        val scheme = if (services.tlsCertificate != null) "https" else "http"
        val remoteUrl = if (result.reachable && publicAddress != null) {
            "$scheme://$publicAddress:$port"
        } else {
            null
        }
        call.response.status(HttpStatusCode.OK)
        call.respond(
            ReachabilityView(
                enabled = true,
                reachable = result.reachable,
                publicIp = publicAddress,
                remoteUrl = remoteUrl,
                reason = result.reason,
            ),
        )
    }

    route.put {
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.REMOTE_ACCESS, Verb.WRITE)
            ?: return@put
        // The restriction can only be changed from the local network.
        if (!LocalAddressResolver
                .isLocalAddress(ClientAddressResolver.resolveClientAddress(call))
        ) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ApiError("Local-network restriction can only be changed from the burrow's local network."))
            return@put
        }
        val body = runCatching { call.receive<UpdateRemoteAccessRequest>() }.getOrNull()
        if (body == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Invalid request"))
            return@put
        }
        val requestedPort = body.port
        // A null port is allowed and is saved as-is below, which clears any override back to the
        // default port.
        if (requestedPort != null && requestedPort !in 1..65535) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Port must be between 1 and 65535."))
            return@put
        }
        val previous = services.settingsStore.settings
        // The settings save and its audit record share one transaction. The audit event logs the
        // effective port, which is the default when none was sent.
        transaction {
            services.settingsStore.saveSettings(
                previous.copy(
                    restrictToLocalNetwork = body.restrictToLocalNetwork,
                    remoteAccessPort = body.port,
                ),
            )
            services.auditLog.record(
                principal.toAuditActor(),
                event = AuditEvent.ChangeNetworkRestriction(body.restrictToLocalNetwork, body.port ?: services.port),
                ip = ClientAddressResolver.resolveClientAddress(call),
            )
        }
        // The guard follows the new setting immediately.
        services.localNetworkPolicy.setEnabled(body.restrictToLocalNetwork)
        // Channels are only started or stopped on an actual change. Resending the current value
        // does not restart or reset anything.
        if (previous.restrictToLocalNetwork != body.restrictToLocalNetwork) {
            if (body.restrictToLocalNetwork) {
                // Every remote channel is shut down at once.
                services.relayFallbackPublisher?.disable()
                services.relayFallbackPublisher?.reset()
                services.authSession?.stop()
            } else if (previous.relayEnabled) {
                // Leaving restricted mode brings the relay back if it is
                // enabled.
                services.authSession?.start()
                services.relayFallbackPublisher?.enable()
            }
        }
        call.respond(HttpStatusCode.NoContent)
    }

    // Burrow Relay: switches the relay on or off and starts or stops its
    // session at once.
    route.put("/relay") {
        val principal = services.principalResolver.requireCapability(call, BurrowSurface.REMOTE_ACCESS, Verb.WRITE)
            ?: return@put
        val body = runCatching { call.receive<UpdateRelayRequest>() }.getOrNull()
        if (body == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiError("Invalid request"))
            return@put
        }
        val previous = services.settingsStore.settings
        // An unchanged value is a no-op: nothing is saved or audited, yet the response is still
        // 204.
        if (previous.relayEnabled != body.enabled) {
            transaction {
                services.settingsStore.saveSettings(previous.copy(relayEnabled = body.enabled))
                services.auditLog.record(
                    principal.toAuditActor(),
                    event = AuditEvent.ChangeRelay(body.enabled),
                    ip = ClientAddressResolver.resolveClientAddress(call),
                )
            }
            if (body.enabled) {
                // The relay only starts while the local-network
                // restriction is off.
                if (!previous.restrictToLocalNetwork) {
                    services.authSession?.start()
                    services.relayFallbackPublisher?.enable()
                }
            } else {
                services.relayFallbackPublisher?.disable()
                services.relayFallbackPublisher?.reset()
                services.authSession?.stop()
            }
        }
        call.respond(HttpStatusCode.NoContent)
    }
}
