/*
 * Talks to an update server over HTTP for one app id. It fetches release notes for a version, asks
 * for the latest release for the detected platform, and downloads an artifact into memory under a
 * size cap. All three calls share one HttpClient with a 10-second connect timeout and one Json
 * decoder. Errors are caught and turned into null or Unreachable rather than thrown.
 */
package com.brinoza.burrow.update

import com.brinoza.deploy.platform.Platform
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.math.min
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class UpdateClient(
    private val baseUrl: String,
    private val appId: String,
) {
    private val httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /**
     * Unknown keys are ignored, so extra fields in a server reply don't make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val platform = Platform.detect()

    @Serializable
    private data class ReleaseNotesReply(
        val service: String = "",
        val version: String = "",
        val releaseNotes: String? = null,
    )

    fun fetchReleaseNotes(version: String): String? {
        return try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("$baseUrl/v1/pull/$appId/notes/$version"))
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            // A non-2xx status gives null, the same as a network or parse failure.
            if (response.statusCode() !in 200..299) return null

            json.decodeFromString<ReleaseNotesReply>(response.body()).releaseNotes
        } catch (_: Throwable) {
            null
        }
    }

    fun checkLatest(): UpdateResult {
        // Without a detected platform no request is sent; the local copy is non-null so its label
        // can go into the URL.
        val platform = this.platform ?: return UpdateResult.UnsupportedPlatform

        return try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("$baseUrl/v1/pull/$appId/latest?platform=${platform.label}"))
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())

            when {
                response.statusCode() in 200..299 -> {
                    val release = json.decodeFromString<LatestRelease>(response.body())
                    UpdateResult.Found(release)
                }
                // A 404 becomes None, meaning no release, while other non-2xx statuses count as
                // Unreachable.
                response.statusCode() == 404 -> UpdateResult.None
                else -> UpdateResult.Unreachable
            }
        } catch (_: Throwable) {
            UpdateResult.Unreachable
        }
    }

    fun downloadArtifact(path: String, maxSize: Long): ByteArray? {
        val platform = this.platform ?: return null

        return try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("$baseUrl/v1/pull/$appId/download/$path?platform=${platform.label}"))
                .timeout(Duration.ofMinutes(5))
                .GET()
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream())

            if (response.statusCode() !in 200..299) return null

            // The caller's maxSize can only lower the cap; for example, a maxSize of 1 GiB still
            // stops at 256 MiB.
            val effectiveMax = min(maxSize, MAX_DOWNLOAD_SIZE)

            response.body().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(65536)
                var totalRead = 0L
                var bytesRead: Int

                // read returns -1 at the end of the stream, which ends the loop.
                while (input.read(buffer).also { bytesRead = it } >= 0) {
                    // The total is checked before writing, so a body of exactly effectiveMax bytes
                    // is kept and one byte more gives null.
                    totalRead += bytesRead
                    // Give up once the body grows past the allowed size
                    if (totalRead > effectiveMax) return null
                    output.write(buffer, 0, bytesRead)
                }

                output.toByteArray()
            }
        } catch (_: Throwable) {
            null
        }
    }

    private companion object {
        /**
         * 256 MiB, the upper bound for any download.
         */
        const val MAX_DOWNLOAD_SIZE = 256L * 1024 * 1024
    }
}
