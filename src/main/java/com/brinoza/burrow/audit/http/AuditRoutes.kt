/*
 * Serves read-only audit queries under /v1/audit: a filtered, paged event list, the list of known
 * actors, and per-action counts. Each handler first asks the principal resolver for audit read
 * capability, and when that returns null the handler returns without doing anything more. The list
 * handler builds an AuditFilter from query parameters, then counts matches and fetches one page
 * with that same filter before mapping each entry to a view.
 */
package com.brinoza.burrow.audit.http

import com.brinoza.burrow.audit.events.AuditEntry
import com.brinoza.burrow.audit.events.AuditFilter
import com.brinoza.burrow.platform.AppServices
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route

/**
 * Mounts the audit query endpoints at `/v1/audit`. Every endpoint requires
 * read access to the audit surface and reads from [AppServices.auditLog].
 */
object AuditRoutes {
    /**
     * The fully qualified name is needed because an unqualified call here would resolve to this
     * member itself and recurse forever.
     */
    fun register(route: Route, services: AppServices) = com.brinoza.burrow.audit.http.register(route, services)
}

fun register(route: Route, appServices: AppServices) {
    route.route("/v1/audit") {
        get {
            appServices.principalResolver.requireCapability(call, BurrowSurface.AUDIT, Verb.READ)
                ?: return@get
            // Missing or non-numeric limit gives 10, and numeric values are clamped: limit=500
            // becomes 100, limit=0 becomes 1.
            val limit = call.request.queryParameters["limit"]?.toIntOrNull()
                ?.coerceIn(1, 100) ?: 10
            // Missing or unparseable offset gives 0, and a negative offset such as -5 also becomes
            // 0.
            val offset = call.request.queryParameters["offset"]?.toLongOrNull()
                ?.coerceAtLeast(0L) ?: 0L
            // Repeated action or target parameters are all kept, and an absent one becomes an
            // empty list rather than null.
            val filter = AuditFilter(
                query = call.request.queryParameters["q"],
                actor = call.request.queryParameters["actor"],
                actorType = call.request.queryParameters["actorType"],
                ip = call.request.queryParameters["ip"],
                severity = call.request.queryParameters["severity"],
                actions = call.request.queryParameters.getAll("action") ?: emptyList(),
                subject = call.request.queryParameters["subject"],
                targetNames = call.request.queryParameters.getAll("target") ?: emptyList(),
            )
            // The total uses the same filter without limit or offset, so it counts every match,
            // not just the returned page.
            val totalItems = appServices.auditLog.countEvents(filter)
            val items = appServices.auditLog.findEvents(filter, limit = limit, offset = offset)
                .map { it.toEntryView() }
            call.respond(HttpStatusCode.OK, AuditListView(items, totalItems))
        }

        get("/actors") {
            appServices.principalResolver.requireCapability(call, BurrowSurface.AUDIT, Verb.READ)
                ?: return@get
            call.respond(
                HttpStatusCode.OK,
                AuditActorsView(
                    actors = appServices.auditLog.listActors().map {
                        AuditActorView(name = it.name, type = it.type.name)
                    },
                ),
            )
        }

        get("/actions") {
            appServices.principalResolver.requireCapability(call, BurrowSurface.AUDIT, Verb.READ)
                ?: return@get
            // This endpoint applies only subject and target, so any other filter parameters sent
            // here have no effect.
            val filter = AuditFilter(
                subject = call.request.queryParameters["subject"],
                targetNames = call.request.queryParameters.getAll("target") ?: emptyList(),
            )
            call.respond(
                HttpStatusCode.OK,
                AuditActionsView(
                    actions = appServices.auditLog.listActionCounts(filter).map {
                        AuditActionView(code = it.code, count = it.count)
                    },
                ),
            )
        }
    }
}

/**
 * Enum fields become their name strings, and a null target or geo stays null in the view.
 */
private fun AuditEntry.toEntryView(): AuditEntryView =
    AuditEntryView(
        at = at,
        actorType = actor.type.name,
        actorName = actor.name,
        action = actionCode,
        severity = severity.name,
        outcome = outcome.name,
        targetType = target?.type,
        targetName = target?.name,
        summary = summary,
        sourceIp = sourceIp,
        clientChannel = clientChannel,
        geo = geo?.let {
            AuditGeoView(
                country = it.country,
                city = it.city,
                asn = it.asn,
                organisation = it.organisation,
            )
        },
    )
