/*
 * Sends authenticated HTTP requests to a deploy service and turns each response into an ApiResult.
 * Each public method builds a path and hands it to sendGet or sendPost. These sign the method,
 * path, timestamp, a fresh nonce and the body hash through RequestSigner, attach the same values
 * as headers, and send them through the shared httpClient. parseResponse then decodes the reply.
 * Exceptions raised while signing or sending become an Err with status 502, and real HTTP statuses
 * are judged only in parseResponse.
 */
package com.brinoza.deploy.client

import com.brinoza.deploy.signing.RequestSigner
import com.brinoza.deploy.wire.ApplyAck
import com.brinoza.deploy.wire.DeployError
import com.brinoza.deploy.wire.DeployStatus

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.serializer

/**
 * baseUrl is prefixed to each path as-is, with nothing added between them, and secret is used only
 * as the signing key.
 */
class DeployClient(
    private  val baseUrl: String,
    private val secret: String
){
    /**
     * Shared HTTP client for all deploy operations on this endpoint.
     */
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()
    /**
     * Module-aware JSON decoder used to deserialize responses using the generated serializers.
     */
    private val json = Json { configureJson(this) }
    /**
     * Computed once and reused for every GET signature, because GET requests carry no body.
     */
    private val emptyBodyHash = RequestSigner.sha256Hex(ByteArray(0))
    fun getDeploymentStatus(): ApiResult<DeployStatus> {
        return sendGet("/v1/deployment/status")
    }
    /**
     * site is put into the path unescaped, so the signed path and the requested URI hold the same
     * raw string.
     */
    fun getSiteStatus(site:String):ApiResult<DeployStatus>{
        return sendGet("/v1/site/$site/status")
    }
    fun applySite(site: String, body: ByteArray, version: String): ApiResult<ApplyAck> {
        return sendPost("/v1/site/$site/apply", body, version,"application/zip")
    }

    /**
     * The endpoints differ in content type: deployments upload a Java archive, while sites and
     * apps upload zip files.
     */
    fun applyDeployment(body: ByteArray, version: String): ApiResult<ApplyAck> {
        return sendPost("/v1/deployment/apply", body, version,"application/java-archive")
    }

    fun getAppStatus(app: String): ApiResult<DeployStatus>{
        return sendGet("/v1/app/$app/status")
    }

    fun applyApp(app: String, body: ByteArray, version: String): ApiResult<ApplyAck> {
        return sendPost("/v1/app/$app/apply", body, version,"application/zip")
    }

    private fun sendGet(path: String): ApiResult<DeployStatus> {
        return try {
            val timestamp = System.currentTimeMillis()
            val nonce = RequestSigner.generateNonce()
            // GET signatures pass no extra headers, unlike POST, which also signs the version.
            val signature = RequestSigner.computeSignature(
                secret, "GET", path, timestamp, nonce, emptyBodyHash,
            )
            val request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(30))
                .header("X-Ratel-Deploy-Timestamp", timestamp.toString())
                .header("X-Ratel-Deploy-Nonce", nonce)
                .header("X-Ratel-Deploy-Signature", signature)
                .GET()
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            parseResponse(response)
        } catch (e: Exception) {
            // Covers any exception, such as a connection failure, a timeout or a signing error,
            // and reports it as 502 with the exception's message.
            ApiResult.Err(502, "Failed to reach $baseUrl: ${e.message}")
        }
    }

    private fun sendPost(path: String, body: ByteArray, version: String, contentType: String): ApiResult<ApplyAck> {
        return try {
            val timestamp = System.currentTimeMillis()
            val nonce = RequestSigner.generateNonce()
            val bodyHash = RequestSigner.sha256Hex(body)
            // The version is part of the signature, so the value signed here must match the
            // X-Ratel-Deploy-Version header sent below.
            val signature = RequestSigner.computeSignature(
                secret, "POST", path, timestamp, nonce, bodyHash,
                headers = mapOf("X-Ratel-Deploy-Version" to version),
            )

            val request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .timeout(Duration.ofMinutes(5))
                .header("X-Ratel-Deploy-Timestamp", timestamp.toString())
                .header("X-Ratel-Deploy-Nonce", nonce)
                .header("X-Ratel-Deploy-Signature", signature)
                .header("X-Ratel-Deploy-Body-Sha256", bodyHash)
                .header("X-Ratel-Deploy-Version", version)
                .header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            parseResponse(response)
        } catch (e: Exception) {
            ApiResult.Err(502, "Failed to reach $baseUrl: ${e.message}")
        }
    }

    /**
     * Being inline with a reified type lets serializer() resolve from T at the call site, giving
     * DeployStatus for sendGet and ApplyAck for sendPost.
     */
    private inline fun <reified T> parseResponse(response: HttpResponse<String>): ApiResult<T> {
        val status = response.statusCode()
        if (status in 200..299) return try {
            ApiResult.Ok(json.decodeFromString(json.serializersModule.serializer(), response.body()))
        } catch (_: Throwable) {
            // A 2xx that isn't valid JSON means we're talking to something else
            // (an HTML page or an older version without this endpoint).
            ApiResult.Err(status,
                "Reached ${response.uri()} but it answered $status with " +
                        "${response.body().take(60).replace('\n', ' ')}… — does that host run a " +
                        "version with this receiver?",
            )
        }
        // For a non-2xx status, the message comes from DeployError's error field. If the body
        // isn't that JSON, such as a 404 HTML page, its first 200 characters are used instead.
        return ApiResult.Err(status, try {
            json.decodeFromString(DeployError.serializer(), response.body()).error
        } catch (_: Throwable) {
            response.body().take(200)
        })
    }

    private fun configureJson(builder: JsonBuilder) {
        // Lets responses carry fields that the wire classes don't declare without decoding
        // failing.
        builder.ignoreUnknownKeys = true
    }
}
