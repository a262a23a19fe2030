package com.brinoza.security.heartbeat

import com.brinoza.deploy.signing.RequestSigner
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod

/**
 * Heartbeat client: POSTs a signed, empty-bodied request to
 * `<baseUrl>/v1/servers/<serverId>/heartbeat`.
 *
 * The version is carried in header `X-Ratel-Deploy-Version`, which is also
 * passed to the signer as a custom header.
 */
class HeartbeatClient(
    private val baseUrl: String,
    private val secret: String,
    private val timeProvider: () -> Long = { System.currentTimeMillis() },
) {
    // One client instance is reused for every heartbeat.
    private val httpClient = HttpClient(CIO)

    // Returns true only for a 2xx status. serverId is placed into the path unchanged, and the
    // signed path and request URL use the same string.
    suspend fun heartbeat(serverId: String, version: String): Boolean =
        postSigned(
            path = "/v1/servers/$serverId/heartbeat",
            headers = mapOf("X-Ratel-Deploy-Version" to version),
        )

    private suspend fun postSigned(path: String, headers: Map<String, String>): Boolean {
        val timestamp = timeProvider()
        // A fresh timestamp and nonce are made on every call, so no two heartbeats carry the same
        // signature input.
        val nonce = RequestSigner.generateNonce()
        val signature = RequestSigner.computeSignature(
            secret = secret,
            method = "POST",
            path = path,
            timestamp = timestamp,
            nonce = nonce,
            bodyHash = RequestSigner.sha256Hex(ByteArray(0)),
            headers = headers,
        )

        return try {
            val response = httpClient.request {
                url(baseUrl + path)
                header("X-Ratel-Deploy-Timestamp", timestamp.toString())
                header("X-Ratel-Deploy-Nonce", nonce)
                header("X-Ratel-Deploy-Signature", signature)
                // These headers must be exactly the map given to the signer as customHeaders. A
                // header sent but not signed, or signed but not sent, would change what the server
                // checks.
                headers.forEach { (k, v) -> header(k, v) }
                method = HttpMethod.Post
            }
            response.status.value in 200..299
        } catch (e: Throwable) {
            // Request failures are reported as false rather than propagated.
            false
        }
    }
}
