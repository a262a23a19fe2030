/*
 * Serves the version history of one secret within a project environment as a JSON view. The
 * handler runs a read capability check, then takes the project, environment and secret from path
 * parameters. It answers 400 when a parameter is missing and 404 when a lookup finds nothing,
 * checked in that order so later lookups can use the project id. Versions are listed for the
 * secret and environment, optionally narrowed to one field. Their author ids are resolved through
 * a single resolver before the view is sent with 200.
 */
package com.brinoza.burrow.secrets.http

import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.secrets.model.Secret
import com.brinoza.security.gate.CapabilitySurface
import com.brinoza.security.gate.CapabilityVerb
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class SecretHistoryHandler(
    private val services: AppServices,
) {
    suspend fun handle(ctx: RoutingContext) {
        // ── 1. Read gate and lookups ─────────────────────────────────────
        services.principalResolver.requireCapability(
            call = ctx.call,
            surface = CapabilitySurface.SECRET,
            verb = CapabilityVerb.READ,
        ) ?: return

        // Each missing path parameter sets 400 and returns at once, so only the first missing one
        // is reported.
        val slug =
            ctx.call.parameters["slug"] ?: run {
                ctx.call.response.status(HttpStatusCode.BadRequest)
                ctx.call.respond(ApiError("Missing project"))
                return
            }
        val envSlug =
            ctx.call.parameters["env"] ?: run {
                ctx.call.response.status(HttpStatusCode.BadRequest)
                ctx.call.respond(ApiError("Missing environment"))
                return
            }
        val name =
            ctx.call.parameters["name"] ?: run {
                ctx.call.response.status(HttpStatusCode.BadRequest)
                ctx.call.respond(ApiError("Missing secret"))
                return
            }

        // Project and environment slugs are trimmed and lowercased, so " Api " looks up "api"; the
        // secret name is only trimmed and keeps its case.
        val project =
            services.projectRepository.findBySlug(slug.trim().lowercase()) ?: run {
                ctx.call.response.status(HttpStatusCode.NotFound)
                ctx.call.respond(ApiError("No such project"))
                return
            }
        val env =
            services.environmentRepository.findBySlug(project.id, envSlug.trim().lowercase()) ?: run {
                ctx.call.response.status(HttpStatusCode.NotFound)
                ctx.call.respond(ApiError("No such environment"))
                return
            }
        val secret =
            services.secretRepository.findByName(project.id, name.trim()) ?: run {
                ctx.call.response.status(HttpStatusCode.NotFound)
                ctx.call.respond(ApiError("No such secret"))
                return
            }

        // ── 2. History (optionally field-scoped) ─────────────────────────
        val fieldName =
            ctx.call.request.queryParameters["field"]
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        // A field query that is absent or blank after trimming, such as "?field=%20", is passed
        // here as null rather than as an empty string.
        val versions =
            services.secretRepository.listVersions(
                secret.id,
                env.id,
                fieldName,
            )
        // One resolver per request — never a lookup per row inside the map.
        val resolve =
            services.expiringLookupCache.resolverFor(
                versions.map { it.createdById } + secret.createdById,
            )
        // For a structured secret, the reported type is that of the field named by the query when
        // a field of that name exists, and otherwise the secret's kind.
        val view =
            SecretHistoryView(
                name = secret.name,
                type =
                    when (secret) {
                        is Secret.SingleSecret -> secret.type.lowercaseName
                        is Secret.StructuredSecret ->
                            secret.fields.firstOrNull { it.name == fieldName }?.type?.lowercaseName
                                ?: secret.kind.lowerName
                    },
                createdBy = resolve(secret.createdById, secret.createdBy),
                createdAt = secret.createdAt,
                versions =
                    versions.map {
                        SecretVersionView(
                            version = it.version,
                            // Resolved author label for this version.
                            createdBy = resolve(it.createdById, it.createdBy),
                            createdAt = it.createdAt,
                        )
                    },
            )
        ctx.call.response.status(HttpStatusCode.OK)
        ctx.call.respond(view)
    }
}
