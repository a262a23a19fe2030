/*
 * Changes the caller's avatar. The handler authenticates the call, reads the bearer token, looks
 * up the stored identity and parses the request body, and it stops with 401 or 400 as soon as any
 * of these is missing. It then sends the identity's slug and handoff secret, the token and the
 * request contents to the gate client's changeAvatar, and maps the returned Outcome to an HTTP
 * status. Only a successful change is written to the audit log, inside a database transaction,
 * before the 200 reply.
 */
package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.auth.Outcome
import com.brinoza.burrow.access.auth.extractBearerToken
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.security.gate.BurrowAvatarChange
import com.brinoza.security.gate.BurrowAvatarUpload
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Avatar change handler: changes the avatar for the caller's own account.
 * The avatar service forwards the change, with the optional upload, to the
 * key gate; a successful change is recorded in the audit log.
 */
class AvatarChangeHandler(private val services: AppServices) {

    suspend fun runWith(routingContext: RoutingContext) {
        val call = routingContext.call
        val authUser = services.principalResolver.authenticateRequest(call) ?: run {
            call.response.status(HttpStatusCode.Unauthorized)
            return call.respond(ApiError("Unauthenticated"))
        }
        // The caller's bearer token is passed on to the avatar service.
        val token = extractBearerToken(call) ?: run {
            call.response.status(HttpStatusCode.Unauthorized)
            return call.respond(ApiError("Unauthenticated"))
        }
        val identity = services.accessStore.findIdentity() ?: run {
            call.response.status(HttpStatusCode.Unauthorized)
            return call.respond(ApiError("Unauthenticated"))
        }
        // runCatching turns any failure to parse the body into null, so a malformed body gets a
        // 400 reply instead of an exception.
        val req = runCatching { call.receive<AvatarChangeRequest>() }.getOrNull() ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            return call.respond(ApiError("Invalid request"))
        }
        // When req.upload is null, the change carries a null upload and only the supplied value is
        // sent.
        val outcome = services.burrowGateClient.changeAvatar(
            identity.slug,
            identity.handoffSecret,
            token,
            BurrowAvatarChange(req.supplied, req.upload?.let { BurrowAvatarUpload(it.mime, it.base64) }),
        )
        // A reachable gate can still reject the image, because Ok wraps a Result. A Result failure
        // gives 422 with the error's message, or a default text when the message is null.
        when (outcome) {
            is Outcome.Ok -> outcome.value
                .onSuccess { avatar ->
                    transaction {
                        // The audit record is written before the response. If recording throws,
                        // the 200 reply is never sent.
                        services.auditLog.record(
                            authUser.toAuditActor(),
                            AuditEvent.ChangeAvatar(avatar),
                            ip = ClientAddressResolver.resolveClientAddress(call),
                        )
                    }
                    call.response.status(HttpStatusCode.OK)
                    call.respond(AvatarChangeResponse(avatar))
                }
                .onFailure { error ->
                    call.response.status(HttpStatusCode.UnprocessableEntity)
                    call.respond(ApiError(error.message ?: "That image wasn't accepted."))
                }
            // A Denied outcome gives the same 401 body as a failed local authentication.
            Outcome.Denied -> {
                call.response.status(HttpStatusCode.Unauthorized)
                call.respond(ApiError("Unauthenticated"))
            }
            is Outcome.Refused -> {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiError(outcome.message))
            }
            // An unreachable gate is reported as 502.
            Outcome.Unavailable -> {
                call.response.status(HttpStatusCode.BadGateway)
                call.respond(ApiError("Can't reach RatelKey"))
            }
        }
    }
}
