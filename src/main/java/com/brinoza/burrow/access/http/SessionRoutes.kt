/*
 * Exposes two Ktor endpoints that list and revoke sessions through BurrowGateClient. Each handler
 * collects what it needs in a fixed order (bearer token, then the stored identity from
 * AccessStore; revoke first authenticates a member) and answers 401 at the first missing piece.
 * The client's Outcome is then mapped to an HTTP status: Unavailable becomes 502, and Refused
 * becomes 403 carrying its own message. Only a successful revoke writes an audit entry, inside an
 * Exposed transaction, before replying 204.
 */
package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.auth.BurrowGateClient
import com.brinoza.burrow.access.auth.MemberPrincipal
import com.brinoza.burrow.access.auth.Outcome
import com.brinoza.burrow.access.auth.extractBearerToken
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.access.identity.AccessStore
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Forwards to registerSessionRoutes unchanged, so both entry points register the same two routes.
 */
object SessionRoutes {
    fun registerRoutes(route: Route, services: AppServices) = registerSessionRoutes(route, services)
}

/**
 * Registers `GET /v1/sessions`, which lists sessions through [BurrowGateClient],
 * and `POST /v1/sessions/{id}/revoke`, which revokes one and records an audit entry.
 */
fun registerSessionRoutes(route: Route, appServices: AppServices) {
    // The list route uses its full path on the outer route, while revoke is nested so that its
    // relative "/{id}/revoke" resolves to /v1/sessions/{id}/revoke.
    listSessions(route, appServices.accessStore, appServices.burrowGateClient)
    route.route("/v1/sessions") {
        registerRevokeRoute(appServices, this)
    }
}

fun listSessions(
    route: Route,
    accessStore: AccessStore,
    gateClient: BurrowGateClient
) {
    route.get("/v1/sessions") {
        // A missing token ends the request with 401 before the identity store is consulted.
        val token = extractBearerToken(call) ?: return@get run {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ApiError("Unauthenticated"))
        }
        // The identity is looked up without any request data, so the caller is distinguished only
        // by the bearer token passed to the client.
        val identity = accessStore.findIdentity()
            ?: return@get run {
                call.response.status(HttpStatusCode.Unauthorized)
                call.respond(ApiError("Unauthenticated"))
            }

        // Denied maps to 401 here, but the revoke handler maps the same outcome to 403.
        when (val outcome = gateClient.listSessions(identity.slug, identity.handoffSecret, token)) {
            is Outcome.Ok -> {
                call.response.status(HttpStatusCode.OK)
                call.respond(outcome.value)
            }
            Outcome.Denied -> {
                call.response.status(HttpStatusCode.Unauthorized)
                call.respond(ApiError("Unauthenticated"))
            }
            is Outcome.Refused -> {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiError(outcome.message))
            }
            Outcome.Unavailable -> {
                call.response.status(HttpStatusCode.BadGateway)
                call.respond(ApiError("Can't reach RatelKey"))
            }
        }
    }
}

/**
 * Unlike listing, revoke also resolves a MemberPrincipal, because the audit entry needs an actor.
 */
private fun registerRevokeRoute(appServices: AppServices, route: Route) {
route.post("/{id}/revoke") {
        val member = appServices.principalResolver.authenticateRequest(call) ?: return@post run {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ApiError("Unauthenticated"))
        }
        val token = extractBearerToken(call) ?: return@post run {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ApiError("Unauthenticated"))
        }
        val identity = appServices.accessStore.findIdentity()
            ?: return@post run {
                call.response.status(HttpStatusCode.Unauthorized)
                call.respond(ApiError("Unauthenticated"))
            }
        // A missing {id} yields 400, checked only after all authentication steps have passed.
        val sessionId: String = call.parameters["id"]
            ?: return@post run {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiError("Missing session"))
            }

        when (
            val outcome = appServices.burrowGateClient.revokeSession(
                identity.slug,
                identity.handoffSecret,
                token,
                sessionId
            )
        ) {
            is Outcome.Ok -> {
                // The audit entry is written only after the client reports Ok. If recording
                // throws, no 204 is sent even though the session was already revoked upstream.
                transaction {
                    writeAuditEntry(appServices, member, sessionId, call)
                }
                // Responding with a bare status sends 204 with no body.
                call.respond(HttpStatusCode.NoContent)
            }
            Outcome.Denied -> {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiError("Couldn't revoke that session"))
            }
            is Outcome.Refused -> {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiError(outcome.message))
            }
            Outcome.Unavailable -> {
                call.response.status(HttpStatusCode.BadGateway)
                call.respond(ApiError("Can't reach RatelKey"))
            }
        }
    }
}

/**
 * Records the member as actor, the revoked session id as the event, and the client address
 * resolved from the call. It is called inside the transaction opened by the revoke handler.
 */
private fun writeAuditEntry(
    appServices: AppServices,
    member: MemberPrincipal,
    sessionId: String,
    call: ApplicationCall
) {
    appServices.auditLog.record(
        member.toAuditActor(),
        AuditEvent.RevokeSession(sessionId),
        ip = ClientAddressResolver.resolveClientAddress(call)
    )
}
