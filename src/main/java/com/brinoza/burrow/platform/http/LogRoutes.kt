/*
 * Registers HTTP routes under /v1/console and /v1/events that list and download log files from a
 * logs folder under the data directory, and that stream console lines or events. Each console
 * route first requires the CONSOLE READ capability, and the events route requires an authenticated
 * principal; a handler stops early when its check fails. Downloads go through resolveLogFile,
 * which keeps the requested name inside the logs folder. The streaming routes hand streamEvents a
 * predicate that looks up the call's principal again.
 */
package com.brinoza.burrow.platform.http

import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.console.BurrowEventSink
import com.brinoza.burrow.platform.console.ConsoleLineSink
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.ContentDisposition
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import java.io.File

fun registerLogRoutes(route: Route, services: AppServices) {
    route.route("/v1/console") { registerConsoleRoutes(services) }
    route.route("/v1/events") { registerEventRoutes(services) }
}

private const val LOG_FILE_NAME = "burrow.log"

private fun logsDirectory(services: AppServices): File = File(File(services.dataDir), "logs")

/**
 * Resolves [name] to an existing regular file strictly inside [logsDir], or null. Rejects path traversal: no
 * separators/`..`, and the canonical target must stay under the canonical logs directory.
 */
internal fun resolveLogFile(logsDir: File, name: String): File? {
    if (name.isEmpty() || '/' in name || '\\' in name || ".." in name) return null
    // Only names shaped like burrow*.log get through, e.g. "burrow.log" or "burrow-1.log";
    // "app.log" returns null.
    if (!name.startsWith("burrow") || !name.endsWith(".log")) return null
    val file = File(logsDir, name)
    val canonicalDir = runCatching { logsDir.canonicalFile.toPath() }.getOrNull() ?: return null
    val canonicalFile = runCatching { file.canonicalFile.toPath() }.getOrNull() ?: return null
    // The inequality rejects a name that resolves to the directory itself; Path.startsWith
    // compares whole name elements, so a sibling folder such as "logs2" does not match "logs".
    val insideLogs = canonicalFile.startsWith(canonicalDir) && canonicalFile != canonicalDir
    return if (insideLogs && file.isFile) file else null
}

private fun Route.registerConsoleRoutes(services: AppServices) {
    get("/logs") {
        services.principalResolver.requireCapability(call, BurrowSurface.CONSOLE, Verb.READ) ?: return@get
        val dir = logsDirectory(services)
        // listFiles yields null when the folder is missing or unreadable, and orEmpty turns that
        // into an empty list with totalBytes 0; in the sort, burrow.log comes first because false
        // orders before true, and the rest follow newest first.
        val files = dir.listFiles().orEmpty()
            .filter { it.isFile && it.name.startsWith("burrow") && it.name.endsWith(".log") }
            .sortedWith(compareBy<File> { it.name != LOG_FILE_NAME }.thenByDescending { it.lastModified() })
            .map { LogFileView(it.name, it.length(), it.lastModified(), current = it.name == LOG_FILE_NAME) }
        val view = LogFilesView(directory = dir.absolutePath, files = files, totalBytes = files.sumOf { it.sizeBytes })
        call.response.status(HttpStatusCode.OK)
        call.respond(view)
    }

    get("/logs/{name}") {
        services.principalResolver.requireCapability(call, BurrowSurface.CONSOLE, Verb.READ) ?: return@get
        val dir = logsDirectory(services)
        // A missing name parameter becomes an empty string, which resolveLogFile rejects, so the
        // reply is 404.
        val file = resolveLogFile(dir, call.parameters["name"].orEmpty())
        if (file == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ApiError("No such log file"))
            return@get
        }
        // An attachment disposition carrying the file's own name asks the client to save the log
        // rather than display it.
        call.response.header(
            HttpHeaders.ContentDisposition,
            ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, file.name).toString(),
        )
        call.respondFile(file)
    }

    get("/stream") {
        services.principalResolver.requireCapability(call, BurrowSurface.CONSOLE, Verb.READ) ?: return@get
        // The predicate checks the capability again from the call, apart from the gate above.
        streamEvents(ConsoleLineSink) { isConsoleAllowed(services, this) }
    }
}

private fun Route.registerEventRoutes(services: AppServices) {
    get {
        // This route needs only an authenticated principal, and it writes its own 401 reply.
        if (services.principalResolver.authenticateRequest(call) == null) {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ApiError("Unauthenticated"))
            return@get
        }
        streamEvents(BurrowEventSink) { isAuthenticated(services, this) }
    }
}

/**
 * Comparing with true turns a missing principal (null) into false.
 */
private fun isConsoleAllowed(services: AppServices, context: RoutingContext): Boolean =
    services.principalResolver.findPrincipal(context.call)?.hasCapability(BurrowSurface.CONSOLE, Verb.READ) == true

private fun isAuthenticated(services: AppServices, context: RoutingContext): Boolean =
    services.principalResolver.findPrincipal(context.call) != null
