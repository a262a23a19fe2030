/*
 * Serves the HTTP endpoints for machine tokens: listing them, creating one, showing a stored
 * token's command again and revoking one. Each handler first asks principalResolver for a token
 * capability and stops with no further response of its own when that yields null. Creating and
 * showing a token also pass through allowsGrant, so a token with project grants needs secret.write
 * as well. Both return CreatedMachineTokenView, with one link built from this request's base URL
 * and another from resolveAddress's origin. Listing turns each stored token into a
 * MachineTokenView through toView, using one clock reading and one project lookup for the whole
 * list.
 */
package com.brinoza.burrow.machines.http

import com.brinoza.burrow.access.auth.MemberPrincipal
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.machines.access.MachineToken
import com.brinoza.burrow.machines.catalog.MachineTokenRevealer
import com.brinoza.burrow.machines.catalog.MachineTokenIssuer
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.burrow.platform.http.RequestOrigin
import com.brinoza.burrow.secrets.model.Stage
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.util.UUID

/** Endpoints under `/v1/machine-tokens`. */

// A token that grants access to projects needs secret.write on top of the
// token capability, both to create it and to show its command again.
fun allowsGrant(
    principal: MemberPrincipal,
    hasGrants: Boolean,
): Boolean = !hasGrants || principal.hasCapability(BurrowSurface.SECRET, Verb.WRITE)

/** The entry point ApiRoutes calls. */
object MachineTokenRoutes {
    fun register(route: Route, services: AppServices) = registerMachineTokenRoutes(route, services)
}

fun registerMachineTokenRoutes(route: Route, services: AppServices) {
    route.route("/v1/machine-tokens") {
        get {
            services.principalResolver.requireCapability(call, BurrowSurface.TOKEN, Verb.READ)
                ?: return@get
            // toBooleanStrictOrNull accepts only the exact strings "true" and "false", so "TRUE",
            // "1" or a missing parameter all fall back to false and revoked tokens stay hidden.
            val includeRevoked = call.request.queryParameters["includeRevoked"]?.toBooleanStrictOrNull() ?: false
            // Read once, so every token in the list is judged expired and has its machines counted
            // against the same instant.
            val now = System.currentTimeMillis()
            // Maps project id to slug once for the whole list, so toView can name the grants
            // without a project lookup per token.
            val projectNames = services.projectRepository.findAll().associate { it.id to it.slug }
            val tokens = services.machineTokenStore.list(includeRevoked).map {
                it.toView(services, projectNames, now)
            }
            call.response.status(HttpStatusCode.OK)
            call.respond(MachineTokenListView(tokens))
        }

        post {
            val principal = services.principalResolver
                .requireCapability(call, BurrowSurface.TOKEN, Verb.WRITE) ?: return@post
            // Any failure to read or convert the body, such as malformed JSON or missing fields,
            // turns into null here and then a 400, rather than an exception escaping the handler.
            val request = runCatching { call.receive<CreateMachineTokenRequest>() }.getOrNull()
            if (request == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiError("Invalid request"))
                return@post
            }

            val grants = mutableMapOf<UUID, Set<Stage>>()
            for (grant in request.grants) {
                // The slug is trimmed and lowercased before lookup, so " Api " finds the project
                // "api", while the error message still echoes the raw input.
                val project = services.projectRepository.findBySlug(grant.project.trim().lowercase())
                if (project == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiError("No project '${grant.project}'"))
                    return@post
                }
                // Stage.parse returns null for unknown names, and mapNotNull drops them.
                val environments = grant.categories.mapNotNull(Stage::parse).toSet()
                // Comparing sizes catches unknown names and duplicates alike: ["prod","prod"]
                // gives a set of size 1 against a list of size 2, so the request is rejected.
                if (environments.size != grant.categories.size) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiError("Unknown environment category"))
                    return@post
                }
                // Several grants for the same project merge: {prod} and then {dev} leave {prod,
                // dev} under that project's id. A grant with an empty category list still adds an
                // entry.
                grants[project.id] = (grants[project.id] ?: emptySet()) + environments
            }

            // Runs after every grant has parsed, so a bad project or category gets 400 before any
            // 403. An empty grant list passes with only token.write.
            if (!allowsGrant(principal, grants.isNotEmpty())) {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiError("Granting a token access to a project needs secret.write as well."))
                return@post
            }

            // The audit actor and client address go to the issuer along with the input. The issuer
            // decides whether the input is valid, and any Invalid reason is sent back as a 400.
            val outcome = services.machineTokenIssuer.issue(
                MachineTokenIssuer.Input(
                    request.name, request.description, grants,
                    request.tokenLifetimeSeconds,
                    request.machineLifetimeSeconds, request.sourceCidr, request.hostnamePattern,
                    request.namePattern,
                ),
                principal.toAuditActor(),
                ClientAddressResolver.resolveClientAddress(call),
            )
            when (outcome) {
                is MachineTokenIssuer.Outcome.Invalid -> {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiError(outcome.reason))
                }
                is MachineTokenIssuer.Outcome.Created -> {
                    // code uses the base URL this request came in on. remoteCode is null
                    // when no origin resolves, and the reason is passed on instead.
                    val baseUrl = RequestOrigin.getBaseUrlWithPort(call, services.port)
                    // If no origin resolves, remoteCode below stays null and remoteUnavailable
                    // carries the reason.
                    val address = resolveAddress(services)
                    call.response.status(HttpStatusCode.OK)
                    call.respond(
                        CreatedMachineTokenView(
                            id = outcome.token.id.toString(),
                            token = outcome.rawToken,
                            expiresAt = outcome.token.expiresAt,
                            machineLifetimeSeconds = outcome.token.machineLifetimeSeconds,
                            code = buildLink(services, baseUrl, outcome.rawToken),
                            remoteCode = address.origin
                                ?.let { buildLink(services, it, outcome.rawToken) },
                            remoteUnavailable = address.reason,
                        ),
                    )
                }
            }
        }

        get("/{id}/code") {
            val principal = services.principalResolver
                .requireCapability(call, BurrowSurface.TOKEN, Verb.WRITE) ?: return@get
            // UUID.fromString throws on a malformed string or a missing parameter, and runCatching
            // turns both into a 400.
            val id = runCatching { UUID.fromString(call.parameters["id"]) }.getOrNull()
            if (id == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiError("Invalid id"))
                return@get
            }
            // The grant check runs before reveal, so a caller refused here never reaches reveal.
            val grants = services.machineTokenStore.getGrants(id)
            // Unlike creation, the grants come from the store, so a token with no stored grants
            // can be shown with token.write alone.
            if (!allowsGrant(principal, grants.isNotEmpty())) {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiError("Showing a token that grants project access needs secret.write as well."))
                return@get
            }
            when (
                val result = services.machineTokenRevealer.reveal(
                    id,
                    principal.toAuditActor(),
                    ClientAddressResolver.resolveClientAddress(call),
                )
            ) {
                // The revealer found no token with this id, so the response is 404.
                MachineTokenRevealer.ActiveRevealResult.NotFound -> {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond(ApiError("No such token"))
                }
                // The token exists but its command can't be produced again, which is reported as
                // 410 Gone so the client knows retrying won't help.
                MachineTokenRevealer.ActiveRevealResult.NotStored -> {
                    call.response.status(HttpStatusCode.Gone)
                    call.respond(ApiError("This token's command can't be shown again. Create a new one."))
                }
                is MachineTokenRevealer.ActiveRevealResult.Revealed -> {
                    // Builds the same response shape as creation, with the id taken from the path
                    // rather than from the token.
                    val baseUrl = RequestOrigin.getBaseUrlWithPort(call, services.port)
                    val address = resolveAddress(services)
                    call.response.status(HttpStatusCode.OK)
                    call.respond(
                        CreatedMachineTokenView(
                            id = id.toString(),
                            token = result.rawToken,
                            expiresAt = result.token.expiresAt,
                            machineLifetimeSeconds = result.token.machineLifetimeSeconds,
                            code = buildLink(services, baseUrl, result.rawToken),
                            remoteCode = address.origin
                                ?.let { buildLink(services, it, result.rawToken) },
                            remoteUnavailable = address.reason,
                        ),
                    )
                }
            }
        }

        post("/{id}/revoke") {
            val principal = services.principalResolver
                .requireCapability(call, BurrowSurface.TOKEN, Verb.DELETE) ?: return@post
            // Same id parsing as the code route: a malformed or missing id becomes a 400 before
            // the revoker is called.
            val id = runCatching { UUID.fromString(call.parameters["id"]) }.getOrNull()
            if (id == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiError("Invalid id"))
                return@post
            }
            // The revoker records the actor and client address and reports with a boolean whether
            // a token matched.
            val revoked = services.machineTokenRevoker.revoke(
                id,
                principal.toAuditActor(),
                ClientAddressResolver.resolveClientAddress(call),
            )
            // A successful revoke answers 204 with no body. False from the revoker becomes a 404
            // with an error body.
            if (revoked) call.respond(HttpStatusCode.NoContent) else {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(ApiError("No such token"))
            }
        }
    }
}

private fun MachineToken.toView(
    services: AppServices,
    projectNames: Map<UUID, String>,
    now: Long,
): MachineTokenView {
    // Order sets precedence: a revoked token whose expiry has also passed still shows "revoked".
    // Because the check is >=, a token reads "expired" at the exact millisecond of expiresAt.
    val status = when {
        revokedAt != null -> "revoked"
        now >= expiresAt -> "expired"
        else -> "active"
    }
    // Counted against the shared now from the list handler, so every token's count uses the same
    // instant. This runs one query per token.
    val machines = services.machineRepository.countValidByToken(id, now)
    // Grants on projects that no longer exist are left out.
    val grants =
        services.machineTokenStore.getGrants(id).mapNotNull { (projectId, environments) ->
            projectNames[projectId]?.let {
                // Stages appear as their lowerName values sorted alphabetically, and the grants
                // are then ordered by project slug, so the output order is stable.
                TokenGrantView(it, environments.map { stage -> stage.lowerName }.sorted())
            }
        }.sortedBy { it.project }

    // copyable is true only while sealedToken is present.
    return MachineTokenView(
        id = id.toString(),
        name = name,
        description = description,
        expiresAt = expiresAt,
        machineLifetimeSeconds = machineLifetimeSeconds,
        sourceCidr = sourceCidr,
        hostnamePattern = hostnamePattern,
        namePattern = namePattern,
        revokedAt = revokedAt,
        createdAt = createdAt,
        status = status,
        machines = machines,
        grants = grants,
        copyable = sealedToken != null,
    )
}
