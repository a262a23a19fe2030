package com.brinoza.security

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.hooks.ReceiveRequestBytes
import io.ktor.server.application.install
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.host
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Request plumbing around the routes the server already has. These change how big a body is allowed in,
 * which thread the pipeline runs on, how a failure is answered, and which cross-origin writes are refused.
 */
object RequestHardening {
    private val logger = LoggerFactory.getLogger("com.brinoza.security.hardening")

    /**
     * API routes whose body limit is never lower than [minBodyLimit]: `/`-anchored prefixes, plus any path
     * containing `/publish/`.
     */
    fun isApiPath(path: String): Boolean =
        path.startsWith("/v1/deployment/") || path.startsWith("/v1/site/") ||
            path.startsWith("/v1/app/") || path.startsWith("/v1/admin/installs/") || "/publish/" in path

    /** Floor of the body limit on [isApiPath] routes (256 MiB). */
    const val minBodyLimit: Long = 256L * 1024 * 1024

    /**
     * The caller's limit for [path], raised to at least [minBodyLimit] on API routes.
     */
    private fun resolveBodyLimit(bodyLimits: (String) -> Long, path: String): Long {
        val limit = bodyLimits(path)
        // An API path whose caller limit is 1 MiB gets 256 MiB. A caller limit above the floor is
        // kept.
        return if (isApiPath(path)) Math.max(minBodyLimit, limit) else limit
    }

    /**
     * Reject an oversized body: the Content-Length precheck fails fast on an honest client, the hook below
     * catches a lying / chunked one. Each hook gets the limit for its OWN request's path.
     */
    fun installBodyLimit(application: Application, bodyLimits: (String) -> Long) {
        val limitFor: (String) -> Long = { path -> resolveBodyLimit(bodyLimits, path) }
        application.intercept(ApplicationCallPipeline.Plugins) {
            val contentLength = call.request.headers[HttpHeaders.ContentLength]?.toLongOrNull()
            // A missing or non-numeric Content-Length skips this precheck, and the stream hook still
            // enforces the limit.
            if (contentLength != null && contentLength > limitFor(call.request.path())) {
                call.respond(HttpStatusCode.PayloadTooLarge, ApiError("Request body too large"))
                // finish() stops the pipeline, so the route never runs after the 413.
                finish()
            }
        }
        ReceiveRequestBytes.install(application) { call, input ->
            limitBodyChannel(limitFor, call, input)
        }
    }

    /**
     * Runs the rest of every call's pipeline on Dispatchers.IO, so routes that use blocking file APIs don't
     * hold the caller's thread.
     */
    fun installIoInterceptor(application: Application) {
        application.intercept(ApplicationCallPipeline.Plugins) {
            // Wrapping proceed() moves every later interceptor and the route itself onto IO.
            withContext(Dispatchers.IO) {
                proceed()
            }
        }
    }

    /**
     * The fallback for ANYTHING the routes throw: hand the REST client the same `{error}` shape every throw
     * site already uses. Only the exception class and its first stack frame are logged.
     * A body that exceeded its limit answers 413 instead of 500.
     */
    fun installStatusPages(application: Application) {
        application.install(StatusPages) {
            exception<Throwable> { call, cause ->
                // The body-limit exception may arrive wrapped in another one, so walk the cause chain.
                var current: Throwable? = cause
                while (current != null) {
                    if (current is BodyTooLargeException) {
                        call.respond(HttpStatusCode.PayloadTooLarge, ApiError("Request body too large"))
                        return@exception
                    }
                    current = current.cause
                }
                // The message is never logged, only the class and first frame. An empty stack trace
                // logs "<no frame>".
                val firstFrame = cause.stackTrace.firstOrNull()?.toString() ?: "<no frame>"
                logger.error("Unhandled exception: {} at {}", cause::class.java.name, firstFrame)
                call.respond(HttpStatusCode.InternalServerError, ApiError("Internal server error"))
            }
        }
    }

    /**
     * Refuses a state-changing request whose Sec-Fetch-Site is neither same-origin nor none, or, without that
     * header, whose Origin host differs from our Host. A request with neither header is allowed; GET, HEAD,
     * OPTIONS and exempt paths are never checked.
     */
    fun installOriginCheck(application: Application, isExempt: (String) -> Boolean = { false }) {
        application.intercept(ApplicationCallPipeline.Plugins) {
            val method = call.request.httpMethod
            if (method == HttpMethod.Get || method == HttpMethod.Head || method == HttpMethod.Options) return@intercept
            val path = call.request.path()
            if (isExempt(path)) return@intercept

            val fetchSite = call.request.headers["Sec-Fetch-Site"]
            if (fetchSite != null) {
                // Any other value, including same-site and cross-site, is refused.
                if (fetchSite != "same-origin" && fetchSite != "none") {
                    call.respond(HttpStatusCode.Forbidden, ApiError("Cross-origin request refused"))
                    finish()
                }
                return@intercept
            }
            val origin = call.request.headers[HttpHeaders.Origin] ?: return@intercept // no Origin: allow
            val originHost = runCatching { Url(origin).host }.getOrNull()
            // Only hosts are compared, so a different scheme or port on the same host still passes. An
            // Origin that fails to parse counts as a mismatch.
            if (originHost == null || !originHost.equals(call.request.host(), ignoreCase = true)) {
                call.respond(HttpStatusCode.Forbidden, ApiError("Cross-origin request refused"))
                finish()
            }
        }
    }

    /**
     * Copies the request body through, failing with [BodyTooLargeException] once more bytes than the path's
     * limit have been read.
     */
    private fun limitBodyChannel(
        bodyLimits: (String) -> Long,
        call: ApplicationCall,
        input: ByteReadChannel,
    ): ByteReadChannel {
        val limit = bodyLimits(call.request.path())
        // The throw fails this writer, so the route's read fails with it, possibly wrapped. That is
        // why the status pages walk the cause chain.
        return call.application.writer(Dispatchers.IO) {
            val buffer = ByteArray(BUFFER_BYTES)
            var total = 0L
            while (true) {
                // readAvailable returns -1 at end of body; 0 means nothing was ready yet, so the loop
                // reads again.
                val n = input.readAvailable(buffer, 0, buffer.size)
                if (n < 0) break
                total += n
                // The count is checked before the write, so no chunk that crosses the limit is
                // forwarded. With a limit of 10, reads of 8 then 4 give 12 and throw before the 4
                // bytes are copied.
                if (total > limit) throw BodyTooLargeException(limit)
                if (n > 0) channel.writeFully(buffer, 0, n)
            }
        }.channel
    }

    private const val BUFFER_BYTES = 8 * 1024
}
