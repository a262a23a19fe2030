package com.brinoza.burrow.access.handoff

import com.brinoza.challenge.Sha256Hasher
import kotlinx.serialization.json.Json
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * The claim handoff with the gate at [gateUrl]. [begin] registers a PKCE challenge; once the owner
 * has approved it at the gate, [collect] redeems it with the verifier. Neither call is signed: the
 * burrow has no handoff secret until the claim is collected. No call throws.
 */
class HandoffTokens(private val gateUrl: String) {

    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    /** Registers [challenge] (hex SHA-256 of the verifier) at the gate; true on a 2xx answer. */
    fun begin(challenge: String): Boolean {
        val response = post(BEGIN_PATH, json.encodeToString(BeginClaimRequest.serializer(), BeginClaimRequest(challenge)))
        return response != null && response.statusCode() in 200..299
    }

    /**
     * Redeems the claim whose challenge [verifier] hashes to. 200 is collected, 202 pending and any
     * other 4xx failed; an unreachable gate or a 5xx counts as pending, so the caller asks again.
     */
    fun collect(verifier: String, userAgent: String?, ip: String?): ClaimOutcome {
        val request = ClaimRedeemRequest(Sha256Hasher.sha256(verifier), verifier, userAgent, ip)
        val response = post(REDEEM_PATH, json.encodeToString(ClaimRedeemRequest.serializer(), request))
            ?: return ClaimOutcome.Pending
        return when (response.statusCode()) {
            200 -> runCatching { json.decodeFromString(ClaimedBurrow.serializer(), response.body()) }
                .getOrNull()?.let { ClaimOutcome.Collected(it) } ?: ClaimOutcome.Failed
            in 400..499 -> ClaimOutcome.Failed
            else -> ClaimOutcome.Pending
        }
    }

    private fun post(path: String, body: String): HttpResponse<String>? = try {
        httpClient.send(
            HttpRequest.newBuilder()
                .uri(URI.create(gateUrl + path))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build(),
            HttpResponse.BodyHandlers.ofString(),
        )
    } catch (_: Throwable) {
        null
    }

    companion object {
        const val BEGIN_PATH = "/gate/claim/begin"
        const val REDEEM_PATH = "/gate/claim/redeem"
    }
}
