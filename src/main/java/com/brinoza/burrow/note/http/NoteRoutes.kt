package com.brinoza.burrow.note.http

import com.brinoza.burrow.access.auth.toAuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.note.model.BurrowNote
import com.brinoza.burrow.platform.AppServices
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.burrow.platform.http.ClientAddressResolver
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.util.UUID
import org.jetbrains.exposed.sql.transactions.transaction

/** HTTP routes for the shared notes under `/v1/note`. */

// cap on note text (untrusted input)
private const val MAX_CONTENT_BYTES = 8_000

// validated note text: trimmed and size-checked, else null (caller answers 400)
private fun validateContent(request: NoteRequest): String? {
  val content = request.content.trim()
  if (content.isEmpty()) return null
  // The limit counts UTF-8 bytes, not characters, so 3,000 three-byte characters (9,000 bytes) are
  // rejected.
  if (content.toByteArray(Charsets.UTF_8).size > MAX_CONTENT_BYTES) return null
  return content
}

// builds the note page: the note at `offset` (clamped to the valid range)
private fun pageView(services: AppServices, offset: Long): NotePageView {
  val total = services.noteStore.count()
  // Worked example: with 5 notes, offset 9 gives index 4. With no notes the index is 0 and the
  // page carries a null note.
  val index = if (total == 0L) 0L else offset.coerceIn(0L, total - 1)
  val current = services.noteStore.findAtOffset(index)
  val view = current?.let {
    NoteView(it.id.toString(), it.content, it.createdBy, it.createdAt, it.updatedAt)
  }
  return NotePageView(view, index, total)
}

object NoteRoutes {
  fun registerRoutes(route: Route, services: AppServices) = route.installRoutes(services)
}

fun Route.installRoutes(services: AppServices) {
  route("/v1/note") {
    // GET the note page at an optional ?offset= (default first note; clamped).
    get {
      // A null result ends the handler here without any further response from this route.
      services.principalResolver.requireCapability(call, BurrowSurface.NOTE, Verb.READ) ?: return@get
      // A missing, non-numeric or negative offset becomes 0, so "abc" and "-3" both show the first
      // note.
      val offset = call.request.queryParameters["offset"]?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
      call.respond(HttpStatusCode.OK, pageView(services, offset))
    }

    // POST a new note, then return the page at offset 0
    post {
      val principal =
          services.principalResolver.requireCapability(call, BurrowSurface.NOTE, Verb.WRITE)
            ?: return@post
      // Text is trimmed before the checks, so whitespace alone counts as empty, and the trimmed
      // text is what gets stored.
      val content = validateContent(call.receive<NoteRequest>())
      if (content == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            ApiError("The note can't be empty, and must be under 8 KB.")
        )
        return@post
      }
      val actor = principal.toAuditActor()
      // One timestamp fills both created and updated, so a new note's two times are equal.
      val now = System.currentTimeMillis()
      services.noteStore.save(
          BurrowNote(UUID.randomUUID(), content, actor.name, actor.id, now, now)
      )
      // The audit entry is written only after the insert returns, in its own transaction.
      transaction {
        services.auditLog.record(actor, AuditEvent.PostNote, ip = ClientAddressResolver.resolveClientAddress(call))
      }
      call.respond(HttpStatusCode.Created, pageView(services, 0))
    }

    // PUT updates one note's content (the route carries its own id; no id in the body), then
    // returns the page at the optional ?offset= so the edited note keeps its paging index.
    put("/{id}") {
      val principal =
          services.principalResolver.requireCapability(call, BurrowSurface.NOTE, Verb.WRITE)
            ?: return@put
      val noteId =
          call.parameters["id"]?.let { runCatching { UUID.fromString(it) }.getOrNull() }
      if (noteId == null) {
        call.respond(HttpStatusCode.BadRequest, ApiError("Invalid note id"))
        return@put
      }
      val content = validateContent(call.receive<NoteRequest>())
      if (content == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            ApiError("The note can't be empty, and must be under 8 KB.")
        )
        return@put
      }
      // A false result means no row was updated, so nothing is audited.
      if (!services.noteStore.updateContent(noteId, content, System.currentTimeMillis())) {
        // the note is gone, so there is no page to return
        call.respond(HttpStatusCode.NotFound, ApiError("That note no longer exists."))
        return@put
      }
      transaction {
        services.auditLog.record(
            principal.toAuditActor(),
            AuditEvent.EditNote,
            ip = ClientAddressResolver.resolveClientAddress(call),
        )
      }
      val offset = call.request.queryParameters["offset"]?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
      call.respond(HttpStatusCode.OK, pageView(services, offset))
    }

    // DELETE one note by id, then return the page at the optional ?offset= (clamped)
    delete("/{id}") {
      val principal =
          services.principalResolver.requireCapability(call, BurrowSurface.NOTE, Verb.DELETE)
            ?: return@delete
      val noteId =
          call.parameters["id"]?.let { runCatching { UUID.fromString(it) }.getOrNull() }
      if (noteId == null) {
        call.respond(HttpStatusCode.BadRequest, ApiError("Invalid note id"))
        return@delete
      }
      // The deletion is audited only when a row was actually removed.
      if (!services.noteStore.deleteById(noteId)) {
        // already gone, so there is no page to return
        call.respond(HttpStatusCode.NotFound, ApiError("That note no longer exists."))
        return@delete
      }
      transaction {
        services.auditLog.record(
            principal.toAuditActor(),
            AuditEvent.DeleteNote,
            ip = ClientAddressResolver.resolveClientAddress(call),
        )
      }
      // the deleted id is no longer a valid offset, so pageView's clamp lands on a neighbour
      // (null note when none are left)
      val offset = call.request.queryParameters["offset"]?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
      call.respond(HttpStatusCode.OK, pageView(services, offset))
    }
  }
}
