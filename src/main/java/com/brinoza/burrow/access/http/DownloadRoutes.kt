/*
 * Serves file downloads in two steps. A POST checks the caller's capability for the requested
 * kind, resolves the file and issues a ticket tied to the caller's bearer token and session. A GET
 * redeems that ticket, re-authenticates the stored bearer, checks the session and capability
 * again, resolves the file again and sends it as an attachment. The public entry points connect
 * this route logic to the app services: lookup by kind in the log or backup directory, and a hook
 * that audits backup downloads.
 */
package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.auth.DownloadGrant
import com.brinoza.burrow.access.auth.DownloadKind
import com.brinoza.burrow.access.auth.DownloadTicketStore
import com.brinoza.burrow.access.auth.MemberPrincipal
import com.brinoza.burrow.access.auth.PrincipalResolver
import com.brinoza.burrow.access.auth.extractBearerToken
import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.burrow.platform.http.resolveLogFile
import io.ktor.http.ContentDisposition
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.io.File
import org.jetbrains.exposed.sql.transactions.transaction

object DownloadRoutes {
    fun register(route: Route, services: AppServices) = registerDownloadRoutes(route, services)
}

fun registerDownloadRoutes(route: Route, services: AppServices) {
    // A new ticket store is made for each registration, so a ticket can only be redeemed through
    // the routes registered in the same call.
    registerRoutes(
        route = route,
        principals = services.principalResolver,
        store = DownloadTicketStore(),
        resolveFile = { kind, name -> resolveFile(services, kind, name) },
        onAuthorized = { call, principal, grant ->
            onAuthorized(services, call, principal, grant)
        },
    )
}

/**
 * Ticket issuance and redemption, with both authorization checks:
 * POST authorizes the capability that owns the requested file, and GET checks that the
 * ticket's stored bearer still resolves to the same session and still carries that capability.
 */
@Suppress("LongMethod")
internal fun registerRoutes(
    route: Route,
    principals: PrincipalResolver,
    store: DownloadTicketStore,
    resolveFile: (DownloadKind, String) -> File?,
    onAuthorized: (ApplicationCall, MemberPrincipal, DownloadGrant) -> Unit = { _, _, _ -> },
) {
    route.post("/v1/downloads/tickets") {
        call.response.header(HttpHeaders.CacheControl, "no-store")
        // A missing body and a body that fails to deserialize both become null, so either one gets
        // a 400 instead of an exception.
        val request = runCatching { call.receiveNullable<DownloadRequest>() }.getOrNull()
        if (request == null) {
            call.respond(HttpStatusCode.BadRequest, ApiError("Invalid download"))
            return@post
        }

        // A refused capability check sends nothing further from here.
        val principal = principals.requireCapability(call, request.kind.surface, request.kind.verb)
        if (principal == null) {
            return@post
        }

        // The raw token is kept in the ticket so that the GET can authenticate it again later, not
        // just trust this request's result.
        val bearer = extractBearerToken(call)
        if (bearer == null) {
            call.respond(HttpStatusCode.Unauthorized, ApiError("Unauthenticated"))
            return@post
        }

        // Resolving here means unknown names get a 404 before any ticket exists.
        val file = resolveFile(request.kind, request.name)
        if (file == null) {
            call.respond(HttpStatusCode.NotFound, ApiError("No such file"))
            return@post
        }

        // The resolved file name is stored, not the requested one, and a null result means the
        // store refused to issue a ticket, reported as 429.
        val ticket = store.issue(request.kind, file.name, bearer, principal.sessionId)
        if (ticket == null) {
            call.respond(
                HttpStatusCode.TooManyRequests,
                ApiError("Too many pending downloads. Wait a minute and try again."),
            )
            return@post
        }

        // Only a relative URL holding the ticket is returned; the client must fetch it with a
        // separate GET.
        call.respond(DownloadResponse(url = "/v1/downloads/$ticket"))
    }

    route.get("/v1/downloads/{ticket}") {
        call.response.header(HttpHeaders.CacheControl, "no-store")
        // Keep the ticket out of any Referer this response produces.
        call.response.header("Referrer-Policy", "no-referrer")

        // A missing path parameter becomes an empty string and then fails redemption like any
        // unknown ticket.
        val ticket = call.parameters["ticket"].orEmpty()
        val grant = store.redeem(ticket)
        if (grant == null) {
            call.respond(
                HttpStatusCode.Gone,
                ApiError("This download expired or was already used. Request it again."),
            )
            return@get
        }

        // Re-authorize: the stored bearer must still resolve to the same session and
        // must still carry the grant's capability.
        val principal = principals.authenticateToken(grant.bearer)
        if (principal == null) {
            call.respond(HttpStatusCode.Unauthorized, ApiError("Your session ended. Sign in again."))
            return@get
        }
        // A token that still authenticates but now belongs to a different session is refused.
        if (principal.sessionId != grant.sessionId) {
            call.respond(
                HttpStatusCode.Forbidden,
                ApiError("You no longer have permission to download this file."),
            )
            return@get
        }
        if (!principal.hasCapability(grant.kind.surface, grant.kind.verb)) {
            call.respond(
                HttpStatusCode.Forbidden,
                ApiError("You no longer have permission to download this file."),
            )
            return@get
        }

        // A file that no longer resolves gives 404.
        val file = resolveFile(grant.kind, grant.name)
        if (file == null) {
            call.respond(HttpStatusCode.NotFound, ApiError("No such file"))
            return@get
        }

        // The hook runs only after every check passes and the file resolves, so refused or missing
        // downloads are never audited.
        onAuthorized(call, principal, grant)
        // The attachment name comes from the resolved file, not from the grant.
        call.response.header(
            HttpHeaders.ContentDisposition,
            ContentDisposition.Attachment
                .withParameter(ContentDisposition.Parameters.FileName, file.name)
                .toString(),
        )
        call.respondFile(file)
    }
}

private fun resolveFile(services: AppServices, kind: DownloadKind, name: String): File? =
    when (kind) {
        // Logs are looked up under a logs folder inside the data directory, for example
        // /srv/data/logs when dataDir is /srv/data.
        DownloadKind.LOG -> resolveLogFile(File(File(services.dataDir), "logs"), name)
        DownloadKind.BACKUP -> {
            // Backups are looked up in the configured backup directory.
            val dir = services.backupStore.directoryFor(services.backupPolicyProvider.loadConfig().directory)
            services.backupStore.findBackup(dir, name)
        }
    }

/** Records an audit entry, attributed to the downloader, when a backup is downloaded. */
private fun onAuthorized(
    services: AppServices,
    call: ApplicationCall,
    principal: MemberPrincipal,
    grant: DownloadGrant,
) {
    // Log downloads return here, so only backup downloads produce an audit entry.
    if (grant.kind != DownloadKind.BACKUP) return
    // The audit entry is written inside a database transaction, with the client address taken from
    // the current call.
    transaction {
        services.auditLog.record(
            actor = principal.toAuditActor(),
            event = AuditEvent.DownloadBackup(name = grant.name),
            ip = ClientAddressResolver.resolveClientAddress(call),
        )
    }
}
