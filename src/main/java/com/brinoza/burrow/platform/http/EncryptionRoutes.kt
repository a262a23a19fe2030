/*
 * Registers the Encryption pane's endpoints under /v1/encryption on the given route, reading
 * everything from the shared AppServices. Each handler first asks the principal resolver for the
 * needed capability and stops at a null result. GET reports the master key ring's fingerprint,
 * version, source and rotatability. POST /rotate passes the caller's audit actor and client
 * address to the key rotator and turns its result into an HTTP status.
 */
package com.brinoza.burrow.platform.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.secrets.vault.KeyRotator
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * The Encryption-pane endpoints: report the active key, and rotate it.
 *
 * Status is a **READ** of the Encryption capability; rotation is a
 * **WRITE**. Rotation is delegated to [KeyRotator] together with the
 * caller's audit attribution and client address.
 */
object EncryptionRoutes {
    /**
     * Thin wrapper over the top-level installEncryption.
     */
    fun install(route: Route, services: AppServices) = installEncryption(route, services)
}

fun installEncryption(
    route: Route,
    services: AppServices,
) {
    route.route("/v1/encryption") {
        // A null from requireCapability ends the handler before any key data is read.
        get {
            services.principalResolver
                .requireCapability(call, BurrowSurface.ENCRYPTION, Verb.READ) ?: return@get
            // The key source name is lowercased, so KeySource.MANAGED is sent as "managed"; only a
            // managed key can be rotated in-app.
            call.respond(
                HttpStatusCode.OK,
                EncryptionView(
                    fingerprint = services.masterKeyRing.fingerprint(),
                    keyVersion = services.masterKeyRing.currentVersion(),
                    source = services.masterKeyRing.source.name.lowercase(),
                    rotatable = services.masterKeyRing.isManaged(),
                ),
            )
        }

        post("/rotate") {
            // The principal is kept because rotation records who asked.
            val principal =
                services.principalResolver
                    .requireCapability(call, BurrowSurface.ENCRYPTION, Verb.WRITE) ?: return@post
            // Three results are handled: Rotated gives 200 with the new fingerprint and version,
            // NotRotatable gives 409, and Failed gives 500.
            when (
                val result =
                    services.keyRotator.rotate(
                        actor = principal.toAuditActor(),
                        ip = ClientAddressResolver.resolveClientAddress(call),
                    )
            ) {
                is KeyRotator.RotationResult.Rotated ->
                    call.respond(HttpStatusCode.OK, RotatedView(fingerprint = result.fingerprint, keyVersion = result.keyVersion))
                // 409 Conflict reports that the key source, not the request itself, blocks
                // rotation.
                KeyRotator.RotationResult.NotRotatable ->
                    call.respond(
                        HttpStatusCode.Conflict,
                        ApiError(
                            "This burrow's master key comes from the environment (BURROW_MASTER_KEY) and can't be " +
                                "rotated in-app. Changing that value would make existing secrets unreadable; switch to " +
                                "an app-managed key to rotate safely.",
                        ),
                    )
                KeyRotator.RotationResult.Failed ->
                    call.respond(HttpStatusCode.InternalServerError, ApiError("Key rotation failed and was rolled back; your secrets are unchanged. Try again."))
            }
        }
    }
}
