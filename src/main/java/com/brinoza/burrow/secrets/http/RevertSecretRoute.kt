/*
 * Handles a request to revert one secret to an earlier version. The caller must first hold write
 * capability on the secret surface. The project, environment and secret name then come from path
 * parameters, and the version and field come from the request body. Only after every input is
 * present does it call the secret reverter, and each reverter outcome becomes one HTTP status with
 * a body.
 */
package com.brinoza.burrow.secrets.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.burrow.secrets.vault.SecretReverter.RevertResult
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Reverts a secret to one of its earlier versions, which becomes the new current version.
 * Capability: `WRITE` on the secret surface.
 */
class RevertSecretRoute(private val services: AppServices) {

    suspend fun run(ctx: RoutingContext) {
        // A null result ends the handler at once, and this method writes no response of its own.
        val caller = services.principalResolver.requireCapability(
            ctx.call,
            BurrowSurface.SECRET,
            Verb.WRITE,
        ) ?: return

        // Each missing path parameter gets its own 400 message, checked in this order, so the
        // first one absent is the one reported.
        val slug = ctx.call.parameters["slug"] ?: run {
            ctx.call.respond(HttpStatusCode.BadRequest, ApiError("Missing project"))
            return
        }
        val env = ctx.call.parameters["env"] ?: run {
            ctx.call.respond(HttpStatusCode.BadRequest, ApiError("Missing environment"))
            return
        }
        val name = ctx.call.parameters["name"] ?: run {
            ctx.call.respond(HttpStatusCode.BadRequest, ApiError("Missing secret"))
            return
        }
        // runCatching turns any failure to read or deserialize the body into null, so a malformed
        // body gets a 400 rather than an exception.
        val body = runCatching { ctx.call.receive<RevertRequest>() }.getOrNull() ?: run {
            ctx.call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
            return
        }

        // The caller's audit identity and resolved client address travel with the request, so the
        // same inputs from another client differ only in these details.
        when (val result = services.secretReverter.revertSecret(
            projectSlug = slug,
            envSlug = env,
            name = name,
            fromVersion = body.version,
            actor = caller.toAuditActor(),
            details = ClientAddressResolver.resolveClientAddress(ctx.call),
            field = body.field,
        )) {
            is RevertResult.Reverted -> ctx.call.respond(
                HttpStatusCode.OK,
                RevertView(result.name, result.fromVersion, result.newVersion),
            )
            // Each not-found case has its own message under the same 404.
            RevertResult.NotFound -> ctx.call.respond(
                HttpStatusCode.NotFound,
                ApiError("No such secret"),
            )
            RevertResult.VersionNotFound -> ctx.call.respond(
                HttpStatusCode.NotFound,
                ApiError("No such version"),
            )
            RevertResult.ProjectNotFound -> ctx.call.respond(
                HttpStatusCode.NotFound,
                ApiError("No such project"),
            )
            RevertResult.EnvironmentNotFound -> ctx.call.respond(
                HttpStatusCode.NotFound,
                ApiError("No such environment"),
            )
            // A version that can't be decrypted is reported as a server error, not a client error.
            RevertResult.DecryptFailed -> ctx.call.respond(
                HttpStatusCode.InternalServerError,
                ApiError("Couldn't decrypt that version."),
            )
        }
    }
}
