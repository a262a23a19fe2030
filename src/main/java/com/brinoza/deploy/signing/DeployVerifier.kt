/*
 * Guards deploy endpoints. authenticate and isValid read the deploy timestamp, nonce and signature
 * headers and pass them, with the method and path, to RequestSigner.validate; a missing header or
 * a validation error gets a 401 with a DeployError. authenticate also requires body-hash and
 * version headers, signs the version as an extra header and returns both. isValid signs over the
 * hash of an empty body. readBody streams the body into memory and answers 413 once it passes the
 * limit. Each helper that returns null or false has already sent its response.
 */
package com.brinoza.deploy.signing

import com.brinoza.deploy.wire.DeployError
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.contentLength
import io.ktor.server.request.header
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream

/**
 * Authenticates a request from its deploy headers and returns the verified body hash and version.
 * Returns null and responds 401 on failure.
 */
suspend fun RoutingContext.authenticate(
    secret: String,
    nonceStore: DeployNonceStore
): DeployApplyAuth? {
    // A timestamp that is not numeric parses to null, so it is rejected the same way as a missing
    // header.
    val timestamp = call.request.header("X-Ratel-Deploy-Timestamp")?.toLongOrNull()
    val nonce = call.request.header("X-Ratel-Deploy-Nonce")
    val signature = call.request.header("X-Ratel-Deploy-Signature")
    val bodySha = call.request.header("X-Ratel-Deploy-Body-Sha256")
    val version = call.request.header("X-Ratel-Deploy-Version")
    if (timestamp == null || nonce == null || signature == null || bodySha == null || version == null) {
        call.response.status(HttpStatusCode.Unauthorized)
        call.respond(DeployError("Missing deploy authentication headers"))
        return null
    }

    // Only the version header goes into the signed header map, so a changed version fails
    // validation.
    val extra = mapOf("X-Ratel-Deploy-Version" to version)
    val error = RequestSigner.validate(
        secret = secret,
        method = call.request.httpMethod.value,
        path = call.request.path(),
        timestamp = timestamp,
        nonce = nonce,
        bodyHash = bodySha,
        headers = extra,
        signature = signature,
        store = nonceStore
    )
    if (error != null) {
        call.response.status(HttpStatusCode.Unauthorized)
        call.respond(DeployError(error))
        return null
    }
    // The returned hash is the header value the signature covered; no body has been read or hashed
    // here.
    return DeployApplyAuth(bodyHashHex = bodySha, version = version)
}

/**
 * Reads the request body through its channel, enforcing [limit] bytes. Responds 413 and returns
 * null if the body exceeds the limit.
 */
suspend fun RoutingContext.readBody(limit: Long): ByteArray? {
    val contentLength = call.request.contentLength()
    // This is an early rejection based on the declared length; without the header, the streaming
    // count below enforces the limit.
    if (contentLength != null && contentLength > limit) {
        call.response.status(HttpStatusCode.PayloadTooLarge)
        call.respond(DeployError("Request body exceeds $limit bytes"))
        return null
    }
    val channel = call.receive<ByteReadChannel>()
    // The initial buffer capacity is the declared length capped at the limit. For example, a
    // length of 500 with a limit of 1000 gives 500, and no header gives 8192.
    val out = ByteArrayOutputStream((contentLength?.coerceAtMost(limit) ?: 8192L).toInt())
    val buf = ByteArray(8192)
    var total = 0L
    while (!channel.isClosedForRead) {
        val read = channel.readAvailable(buf, 0, buf.size)
        if (read <= 0) break
        total += read
        // The check runs before the write. With a limit of 10000, a second 8192-byte read makes
        // the total 16384 and returns 413 without writing that chunk.
        if (total > limit) {
            call.response.status(HttpStatusCode.PayloadTooLarge)
            call.respond(DeployError("Request body exceeds $limit bytes"))
            return null
        }
        out.write(buf, 0, read)
    }
    return out.toByteArray()
}

/**
 * Validates a request signed over an empty body. Returns true and responds nothing on success;
 * false and responds 401 on failure.
 */
suspend fun RoutingContext.isValid(
    secret: String,
    nonceStore: DeployNonceStore
): Boolean {
    val timestamp = call.request.header("X-Ratel-Deploy-Timestamp")?.toLongOrNull()
    val nonce = call.request.header("X-Ratel-Deploy-Nonce")
    val signature = call.request.header("X-Ratel-Deploy-Signature")
    if (timestamp == null || nonce == null || signature == null) {
        call.response.status(HttpStatusCode.Unauthorized)
        call.respond(DeployError("Missing deploy authentication headers"))
        return false
    }
    val error = RequestSigner.validate(
        secret = secret,
        method = call.request.httpMethod.value,
        path = call.request.path(),
        timestamp = timestamp,
        nonce = nonce,
        bodyHash = RequestSigner.sha256Hex(ByteArray(0)),
        headers = emptyMap(),
        signature = signature,
        store = nonceStore
    )
    if (error != null) {
        call.response.status(HttpStatusCode.Unauthorized)
        call.respond(DeployError(error))
        return false
    }
    return true
}
