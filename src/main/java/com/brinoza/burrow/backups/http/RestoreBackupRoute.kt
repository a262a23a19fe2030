/*
 * Restores the burrow from the backup staged in the restore folder and streams progress back as
 * NDJSON. The checks run in a fixed order: write access on the backup surface, owner status, a
 * request body that parses, then a passphrase that is not empty after normalization. Only after
 * all of these pass is the restore folder inspected. Exactly one staged file starts the stream
 * writer, several give 409, and none gives 404.
 */
package com.brinoza.burrow.backups.http

import com.brinoza.burrow.backups.application.RestoreStaging.RestoreMatch
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.challenge.PassphraseGenerator
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.RoutingContext

/**
 * Restores from the single backup in the restore folder. Only the burrow owner may do this; the result is
 * streamed back as NDJSON.
 */
internal class RestoreBackupRoute(private val services: AppServices) {
  suspend fun run(context: RoutingContext) {
    val call = context.call
    val principal =
      services.principalResolver.requireCapability(call, BurrowSurface.BACKUP, Verb.WRITE)
        ?: return
    if (!principal.owner) {
      call.respond(HttpStatusCode.Forbidden, ApiError("Only the burrow owner can restore from a backup."))
      return
    }
    // Any failure to deserialize the body becomes a 400 instead of an exception that escapes the
    // handler.
    val request =
      runCatching { call.receive<RestoreRequest>() }
        .getOrNull()
        ?: run {
          call.respond(HttpStatusCode.BadRequest, ApiError("Invalid request"))
          return
        }
    val passphrase = PassphraseGenerator.normalizePassphrase(request.passphrase)
    // The emptiness check runs after normalization, so input that normalizes to nothing is
    // rejected too.
    if (passphrase.isEmpty()) {
      call.respond(HttpStatusCode.BadRequest, ApiError("Enter the backup passphrase."))
      return
    }
    when (val resolution = services.restoreStaging.find()) {
      is RestoreMatch.One ->
        call.respondTextWriter(ContentType("application", "x-ndjson")) {
          // The writer receives the normalized passphrase along with the original request. Once
          // writing begins, the status has already been sent and cannot become an error code.
          with(RestoreStreamWriter(services, resolution.file, passphrase, request, principal, context)) { invoke() }
        }

      is RestoreMatch.Ambiguous ->
        call.respond(HttpStatusCode.Conflict, ApiError("There is more than one backup in the restore folder. Leave exactly one."))

      RestoreMatch.None ->
        call.respond(HttpStatusCode.NotFound, ApiError("There is no backup in the restore folder."))
    }
  }
}
