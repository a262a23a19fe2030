/*
 * Handles a backup directory check. After the BACKUP write capability check, the backup store
 * resolves the requested directory. An absolute result is then tested for writability and free
 * space, and the outcome always comes back in a 200 body.
 */
package com.brinoza.burrow.backups.http

import com.brinoza.burrow.platform.AppServices
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

// Resolves the requested backup directory and reports whether it can be used,
// together with its free space. Relative paths are rejected in the response body;
// the status is 200 either way.

fun interface TestDirectoryHandler {
    suspend fun handle(context: RoutingContext)
}

class DefaultTestDirectoryHandler(private val appServices: AppServices) : TestDirectoryHandler {

    override suspend fun handle(context: RoutingContext) {
        val call = context.call
        appServices.principalResolver.requireCapability(call, BurrowSurface.BACKUP, Verb.WRITE) ?: return
        // A missing or unreadable body falls back to a default request rather than an error.
        val request = runCatching { call.receive<TestDirectoryRequest>() }.getOrNull() ?: TestDirectoryRequest()
        val resolved = appServices.backupStore.directoryFor(request.directory)
        // The test applies to the resolved path, so this reply reports that path as resolved
        // rather than made absolute.
        if (!resolved.isAbsolute) {
            call.respond(
                HttpStatusCode.OK,
                TestDirectoryResult(
                    ok = false,
                    directory = resolved.path,
                    freeBytes = null,
                    error = "Enter an absolute path.",
                ),
            )
            return
        }
        val error = appServices.backupStore.checkWritable(resolved)
        // Free space is queried even when the write check fails, so a reply can carry freeBytes
        // together with ok false.
        val free = appServices.backupStore.freeSpace(resolved)
        call.respond(
            HttpStatusCode.OK,
            TestDirectoryResult(
                ok = error == null,
                directory = resolved.absolutePath,
                freeBytes = free,
                error = error,
            ),
        )
    }
}
