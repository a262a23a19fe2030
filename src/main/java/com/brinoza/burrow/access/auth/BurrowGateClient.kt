/*
 * Wraps the gate's HTTP endpoints in blocking calls that each POST to baseUrl plus a fixed path
 * and turn the reply into a value the caller can branch on. Every request goes through one of
 * three private senders: sendSignedPost for bodiless session calls, sendSignedJsonPost for JSON
 * bodies with an optional session, and postForBytes for binary replies. Each sender reads the
 * clock once, draws a fresh nonce, hashes the body and has RequestSigner sign the method, path,
 * those values and a header map. It then sends the same values as headers. Transport errors and
 * unreadable bodies come back as null, Unavailable or false instead of thrown exceptions. Whether
 * 401/403 and other 4xx replies map to Denied or Refused depends on the endpoint.
 */
package com.brinoza.burrow.access.auth

import com.brinoza.deploy.signing.RequestSigner
import com.brinoza.security.gate.BurrowAccountResolveRequest
import com.brinoza.security.gate.BurrowAccountResolveResult
import com.brinoza.security.gate.BurrowAddresses
import com.brinoza.security.gate.BurrowAuthPosture
import com.brinoza.security.gate.BurrowAvatarChange
import com.brinoza.security.gate.BurrowAvatarError
import com.brinoza.security.gate.BurrowAvatarResult
import com.brinoza.security.gate.BurrowGateValidation
import com.brinoza.security.gate.BurrowInvite
import com.brinoza.security.gate.BurrowMemberDisable
import com.brinoza.security.gate.BurrowMemberList
import com.brinoza.security.gate.BurrowMemberRemoval
import com.brinoza.security.gate.BurrowMemberRoleChange
import com.brinoza.security.gate.BurrowPasswordChange
import com.brinoza.security.gate.BurrowPasswordError
import com.brinoza.security.gate.BurrowReachability
import com.brinoza.security.gate.BurrowRelayFallback
import com.brinoza.security.gate.BurrowRoleDelete
import com.brinoza.security.gate.BurrowRoleList
import com.brinoza.security.gate.BurrowRoleSave
import com.brinoza.security.gate.BurrowSessionList
import com.brinoza.security.gate.BurrowUsernameChange
import com.brinoza.security.gate.BurrowUsernameError
import com.brinoza.security.gate.BurrowUsernameResult
import com.brinoza.security.gate.PasswordRefusal
import com.brinoza.security.gate.UsernameRefusal
import kotlinx.serialization.json.Json
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * clock supplies the millisecond timestamp that is both signed and sent as
 * X-Ratel-Deploy-Timestamp, so a fixed clock makes that header deterministic.
 */
class BurrowGateClient(
    private val baseUrl: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    // The connect timeout is shared by every call, while each request sets its own overall
    // timeout: 10 seconds for the JSON and bodiless senders and 15 for postForBytes.
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    // Unknown keys are ignored, so extra fields in a gate reply still decode; a missing required
    // field or a wrong type still throws, and each caller turns that into null or Unavailable.
    private val json: Json = Json {
        ignoreUnknownKeys = true
    }

    // No response, a non-2xx status and an undecodable body all collapse into the same null, so
    // callers cannot tell a rejected session from an outage here.
    fun validateGate(burrowId: String, signingKey: String, sessionToken: String): BurrowGateValidation? {
        val response = sendSignedPost("/gate/validate", burrowId, signingKey, sessionToken) ?: return null
        if (response.statusCode() !in 200..299) return null
        return try {
            json.decodeFromString(BurrowGateValidation.serializer(), response.body())
        } catch (_: Throwable) {
            null
        }
    }

    // Only 401 and 403 count as Denied; any other non-2xx status, such as 404 or 500, is reported
    // as Unavailable, the same as no response at all.
    fun logout(burrowId: String, signingKey: String, sessionToken: String): Outcome<Unit> {
        val response = sendSignedPost("/gate/logout", burrowId, signingKey, sessionToken)
            ?: return Outcome.Unavailable
        return when (response.statusCode()) {
            in 200..299 -> Outcome.Ok(Unit)
            401, 403 -> Outcome.Denied
            else -> Outcome.Unavailable
        }
    }

    fun listSessions(
        burrowId: String,
        signingKey: String,
        sessionToken: String,
    ): Outcome<BurrowSessionList> {
        val response = sendSignedPost("/gate/sessions", burrowId, signingKey, sessionToken)
            ?: return Outcome.Unavailable
        // The 401/403 check must come before the 2xx range test, otherwise those statuses would
        // fall into the generic Unavailable branch.
        if (response.statusCode() == 401 || response.statusCode() == 403) return Outcome.Denied
        if (response.statusCode() !in 200..299) return Outcome.Unavailable
        val listResponse = try {
            json.decodeFromString(BurrowSessionList.serializer(), response.body())
        } catch (_: Throwable) {
            null
        }
        // A 2xx whose body fails to decode is Unavailable, not Denied, because the session was
        // accepted but no list can be returned.
        return if (listResponse != null) Outcome.Ok(listResponse) else Outcome.Unavailable
    }

    fun getAuthPosture(
        burrowId: String,
        signingKey: String,
        sessionToken: String,
    ): Outcome<BurrowAuthPosture> {
        // Same status mapping as listSessions: 401/403 to Denied, other non-2xx or a bad body to
        // Unavailable.
        val response = sendSignedPost("/gate/auth-posture", burrowId, signingKey, sessionToken)
            ?: return Outcome.Unavailable
        if (response.statusCode() == 401 || response.statusCode() == 403) return Outcome.Denied
        if (response.statusCode() !in 200..299) return Outcome.Unavailable
        val posture = try {
            json.decodeFromString(BurrowAuthPosture.serializer(), response.body())
        } catch (_: Throwable) {
            null
        }
        return if (posture != null) Outcome.Ok(posture) else Outcome.Unavailable
    }

    // Ok(null) means the change was accepted; Ok(error) means the gate answered 422 and refused
    // the new password. A refusal is a normal answer and stays inside Ok, separate from Denied,
    // which concerns the session.
    fun changePassword(
        burrowId: String,
        signingKey: String,
        sessionToken: String,
        change: BurrowPasswordChange,
    ): Outcome<BurrowPasswordError?> {
        val response = sendSignedJsonPost(
            "/gate/password",
            burrowId,
            signingKey,
            json.encodeToString(BurrowPasswordChange.serializer(), change),
            sessionToken,
        ) ?: return Outcome.Unavailable
        return when {
            response.statusCode() in 200..299 -> Outcome.Ok(null)
            response.statusCode() == 422 -> {
                val parsed = try {
                    json.decodeFromString(BurrowPasswordError.serializer(), response.body())
                } catch (_: Throwable) {
                    null
                }
                // If the 422 body cannot be decoded, a WEAK_PASSWORD refusal tied to the
                // newPassword field is substituted, so the caller still has a refusal to show.
                Outcome.Ok(
                    parsed ?: BurrowPasswordError(
                        PasswordRefusal.WEAK_PASSWORD,
                        "newPassword",
                        "That password wasn't accepted.",
                    ),
                )
            }
            response.statusCode() == 401 || response.statusCode() == 403 -> Outcome.Denied
            else -> Outcome.Unavailable
        }
    }

    // On 2xx the returned Renamed carries the username decoded from the gate's reply rather than
    // the newUsername argument; 422 becomes Refused, and 401/403 become Denied.
    fun changeUsername(
        burrowId: String,
        signingKey: String,
        sessionToken: String,
        newUsername: String,
    ): Outcome<UsernameResult> {
        val response = sendSignedJsonPost(
            "/gate/username",
            burrowId,
            signingKey,
            json.encodeToString(BurrowUsernameChange.serializer(), BurrowUsernameChange(newUsername)),
            sessionToken,
        ) ?: return Outcome.Unavailable
        return when {
            response.statusCode() in 200..299 -> {
                val renamed = try {
                    json.decodeFromString(BurrowUsernameResult.serializer(), response.body())
                } catch (_: Throwable) {
                    null
                }
                // A 2xx with an undecodable body yields Unavailable rather than Renamed, since no
                // confirmed name can be reported.
                if (renamed != null) {
                    Outcome.Ok(UsernameResult.Renamed(renamed.username))
                } else {
                    Outcome.Unavailable
                }
            }
            response.statusCode() == 422 -> {
                val error = try {
                    json.decodeFromString(BurrowUsernameError.serializer(), response.body())
                } catch (_: Throwable) {
                    null
                }
                // An undecodable 422 body falls back to an INVALID_USERNAME refusal with generic
                // text.
                Outcome.Ok(
                    UsernameResult.Refused(
                        error ?: BurrowUsernameError(
                            UsernameRefusal.INVALID_USERNAME,
                            "That username wasn't accepted.",
                        ),
                    ),
                )
            }
            response.statusCode() == 401 || response.statusCode() == 403 -> Outcome.Denied
            else -> Outcome.Unavailable
        }
    }

    // On success the Result holds the avatar string from the gate's reply. Both 400 and 422
    // produce Result.failure wrapping a GateException, carried inside Ok. 401/403 give Denied.
    fun changeAvatar(
        burrowId: String,
        signingKey: String,
        sessionToken: String,
        change: BurrowAvatarChange,
    ): Outcome<Result<String>> {
        val response = sendSignedJsonPost(
            "/gate/avatar",
            burrowId,
            signingKey,
            json.encodeToString(BurrowAvatarChange.serializer(), change),
            sessionToken,
        ) ?: return Outcome.Unavailable
        return when {
            response.statusCode() in 200..299 -> {
                val saved = try {
                    json.decodeFromString(BurrowAvatarResult.serializer(), response.body())
                } catch (_: Throwable) {
                    null
                }
                if (saved != null) Outcome.Ok(Result.success(saved.avatar)) else Outcome.Unavailable
            }
            response.statusCode() == 422 || response.statusCode() == 400 -> {
                val error = try {
                    json.decodeFromString(BurrowAvatarError.serializer(), response.body())
                } catch (_: Throwable) {
                    null
                }
                // When the error body does not decode, error is null and the fixed text is used
                // instead.
                val refusal = error?.message ?: "That image wasn't accepted."
                Outcome.Ok(Result.failure(GateException(refusal)))
            }
            response.statusCode() == 401 || response.statusCode() == 403 -> Outcome.Denied
            else -> Outcome.Unavailable
        }
    }

    // Uses no session token; the request is signed with only the X-Ratel-Burrow header. Any
    // failure returns null, otherwise the pair is (content type, raw image bytes).
    fun fetchAvatarBytes(burrowId: String, signingKey: String, accountId: String): Pair<String, ByteArray>? {
        val response = postForBytes(
            "/gate/avatar/bytes",
            burrowId,
            signingKey,
            json.encodeToString(AvatarBytesRequest.serializer(), AvatarBytesRequest(accountId)),
        ) ?: return null
        if (response.statusCode() !in 200..299) return null
        // Parameters after ';' are dropped, so "image/jpeg; charset=binary" becomes "image/jpeg";
        // a reply with no content-type header is treated as "image/png".
        val contentType = response.headers().firstValue("content-type").orElse("image/png")
            .substringBefore(';')
            .trim()
        return contentType to response.body()
    }

    fun revokeSession(
        burrowId: String,
        signingKey: String,
        sessionToken: String,
        targetSession: String,
    ): Outcome<Unit> {
        // The target session travels in an extra header, which sendSignedPost both signs and
        // sends, so the signature covers which session is revoked.
        val response = sendSignedPost(
            "/gate/sessions/revoke",
            burrowId,
            signingKey,
            sessionToken,
            mapOf("X-Ratel-Burrow-Target" to targetSession),
        ) ?: return Outcome.Unavailable
        return when {
            response.statusCode() in 200..299 -> Outcome.Ok(Unit)
            // Every 4xx, not just 401/403, maps to Denied here, so an unknown target session is
            // indistinguishable from a rejected caller.
            response.statusCode() in 400..499 -> Outcome.Denied
            else -> Outcome.Unavailable
        }
    }

    // The literal "{}" is still hashed and sent as the body, so the signature covers those two
    // bytes rather than an empty body.
    fun listMembers(
        burrowId: String,
        signingKey: String,
        sessionToken: String,
    ): Outcome<BurrowMemberList> =
        sendAndDecode("/gate/members", burrowId, signingKey, sessionToken, "{}", BurrowMemberList.serializer())

    // Like the other member changes below, this returns the member list decoded from the gate's
    // reply to the change.
    fun inviteMember(
        burrowId: String,
        signingKey: String,
        sessionToken: String,
        invite: BurrowInvite,
    ): Outcome<BurrowMemberList> =
        sendAndDecode(
            "/gate/members/invite",
            burrowId,
            signingKey,
            sessionToken,
            json.encodeToString(BurrowInvite.serializer(), invite),
            BurrowMemberList.serializer(),
        )

    fun changeMemberRole(
        burrowId: String,
        signingKey: String,
        sessionToken: String,
        change: BurrowMemberRoleChange,
    ): Outcome<BurrowMemberList> =
        sendAndDecode(
            "/gate/members/role",
            burrowId,
            signingKey,
            sessionToken,
            json.encodeToString(BurrowMemberRoleChange.serializer(), change),
            BurrowMemberList.serializer(),
        )

    fun disableMember(
        burrowId: String,
        signingKey: String,
        sessionToken: String,
        disable: BurrowMemberDisable,
    ): Outcome<BurrowMemberList> =
        sendAndDecode(
            "/gate/members/disable",
            burrowId,
            signingKey,
            sessionToken,
            json.encodeToString(BurrowMemberDisable.serializer(), disable),
            BurrowMemberList.serializer(),
        )

    fun removeMember(
        burrowId: String,
        signingKey: String,
        sessionToken: String,
        removal: BurrowMemberRemoval,
    ): Outcome<BurrowMemberList> =
        sendAndDecode(
            "/gate/members/remove",
            burrowId,
            signingKey,
            sessionToken,
            json.encodeToString(BurrowMemberRemoval.serializer(), removal),
            BurrowMemberList.serializer(),
        )

    // Role calls follow the member pattern: an empty "{}" body for listing, and an encoded request
    // for saving or deleting, each decoded as a BurrowRoleList.
    fun listRoles(
        burrowId: String,
        signingKey: String,
        sessionToken: String,
    ): Outcome<BurrowRoleList> =
        sendAndDecode("/gate/roles", burrowId, signingKey, sessionToken, "{}", BurrowRoleList.serializer())

    fun saveRole(
        burrowId: String,
        signingKey: String,
        sessionToken: String,
        role: BurrowRoleSave,
    ): Outcome<BurrowRoleList> =
        sendAndDecode(
            "/gate/roles/save",
            burrowId,
            signingKey,
            sessionToken,
            json.encodeToString(BurrowRoleSave.serializer(), role),
            BurrowRoleList.serializer(),
        )

    fun deleteRole(
        burrowId: String,
        signingKey: String,
        sessionToken: String,
        role: BurrowRoleDelete,
    ): Outcome<BurrowRoleList> =
        sendAndDecode(
            "/gate/roles/delete",
            burrowId,
            signingKey,
            sessionToken,
            json.encodeToString(BurrowRoleDelete.serializer(), role),
            BurrowRoleList.serializer(),
        )

    // Any 4xx, including 401 and 403, becomes Refused carrying GateError.error, for example a 409
    // with an unreadable body yields Refused("That wasn't allowed."). The 4xx test runs before the
    // 2xx test. Other non-2xx statuses, no response or an undecodable 2xx body give Unavailable.
    private fun <T> sendAndDecode(
        path: String,
        burrowId: String,
        signingKey: String,
        sessionToken: String,
        body: String,
        serializer: kotlinx.serialization.KSerializer<T>,
    ): Outcome<T> {
        val response = sendSignedJsonPost(path, burrowId, signingKey, body, sessionToken)
            ?: return Outcome.Unavailable
        if (response.statusCode() in 400..499) {
            val error = try {
                json.decodeFromString(GateError.serializer(), response.body())
            } catch (_: Throwable) {
                null
            }
            return Outcome.Refused(error?.error ?: "That wasn't allowed.")
        }
        if (response.statusCode() !in 200..299) return Outcome.Unavailable
        val decoded = try {
            json.decodeFromString(serializer, response.body())
        } catch (_: Throwable) {
            null
        }
        return if (decoded != null) Outcome.Ok(decoded) else Outcome.Unavailable
    }

    // Sent without a session token, so the session header is neither signed nor sent. The body
    // comes from a template; port 8080 gives {"port":8080}, and the hash is taken over exactly
    // those bytes.
    fun getReachability(burrowId: String, signingKey: String, port: Int): BurrowReachability? {
        val response = sendSignedJsonPost(
            "/gate/reachability",
            burrowId,
            signingKey,
            "{\"port\":$port}",
        ) ?: return null
        if (response.statusCode() !in 200..299) return null
        return try {
            json.decodeFromString(BurrowReachability.serializer(), response.body())
        } catch (_: Throwable) {
            null
        }
    }

    fun resolveAccounts(
        burrowId: String,
        signingKey: String,
        ids: Collection<String>,
    ): Map<String, String>? {
        // An empty id collection returns an empty map without any request, which callers can tell
        // apart from the null that signals a failed lookup.
        if (ids.isEmpty()) return emptyMap()
        val response = sendSignedJsonPost(
            "/gate/accounts/resolve",
            burrowId,
            signingKey,
            json.encodeToString(BurrowAccountResolveRequest.serializer(), BurrowAccountResolveRequest(ids.toList())),
        ) ?: return null
        if (response.statusCode() !in 200..299) return null
        return try {
            // associate keeps the last entry when the reply lists the same id more than once.
            json.decodeFromString(BurrowAccountResolveResult.serializer(), response.body())
                .accounts
                .associate { it.id to it.username }
        } catch (_: Throwable) {
            null
        }
    }

    // true only for a 2xx reply. No response and every other status both give false, and the
    // reason is not reported.
    fun updateAddresses(burrowId: String, signingKey: String, addresses: List<String>): Boolean {
        val response = sendSignedJsonPost(
            "/gate/addresses",
            burrowId,
            signingKey,
            json.encodeToString(BurrowAddresses.serializer(), BurrowAddresses(addresses)),
        ) ?: return false
        return response.statusCode() in 200..299
    }

    // Same contract as updateAddresses: true only on a 2xx reply, with the flag encoded through
    // BurrowRelayFallback.
    fun setRelayFallback(burrowId: String, signingKey: String, fallback: Boolean): Boolean {
        val response = sendSignedJsonPost(
            "/gate/relay-fallback",
            burrowId,
            signingKey,
            json.encodeToString(BurrowRelayFallback.serializer(), BurrowRelayFallback(fallback)),
        ) ?: return false
        return response.statusCode() in 200..299
    }

    private fun sendSignedPost(
        path: String,
        burrowId: String,
        signingKey: String,
        sessionToken: String,
        extraHeaders: Map<String, String> = emptyMap(),
    ): HttpResponse<String>? {
        // The timestamp and nonce are taken once and used both in the signature and in the
        // headers; reading either again for the headers would break the match.
        val timestamp = clock()
        val nonce = RequestSigner.generateNonce()
        // Only X-Ratel-Burrow, the session header and any extra headers are signed; the timestamp,
        // nonce and signature headers are covered through computeSignature's own parameters.
        val signedHeaders = mutableMapOf<String, String>(
            "X-Ratel-Burrow" to burrowId,
            "X-Ratel-Burrow-Session" to sessionToken,
        )
        signedHeaders.putAll(extraHeaders)
        // The hash is of zero bytes because the request below uses noBody(); if a body were added,
        // this hash would have to be computed over it.
        val bodyHash = RequestSigner.sha256Hex(ByteArray(0))
        val signature = RequestSigner.computeSignature(
            secret = signingKey,
            method = "POST",
            path = path,
            timestamp = timestamp,
            nonce = nonce,
            bodyHash = bodyHash,
            headers = signedHeaders,
        )

        // URI.create on a malformed baseUrl and any send failure are caught and returned as null;
        // the signing steps above run outside the try, so their exceptions are not caught here.
        return try {
            val builder = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(10))
                .header("X-Ratel-Deploy-Timestamp", timestamp.toString())
                .header("X-Ratel-Deploy-Nonce", nonce)
                .header("X-Ratel-Deploy-Signature", signature)
                .header("X-Ratel-Burrow", burrowId)
                .header("X-Ratel-Burrow-Session", sessionToken)
            // Extra headers are added after the fixed ones, so each header that was signed is also
            // sent.
            for ((k, v) in extraHeaders) builder.header(k, v)
            httpClient.send(
                builder.POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString(),
            )
        } catch (_: Throwable) {
            null
        }
    }

    private fun sendSignedJsonPost(
        path: String,
        burrowId: String,
        signingKey: String,
        bodyJson: String,
        sessionToken: String? = null,
    ): HttpResponse<String>? {
        val timestamp = clock()
        val nonce = RequestSigner.generateNonce()
        val signedHeaders = buildMap {
            put("X-Ratel-Burrow", burrowId)
            // The session header is signed only when a token is given. The request below must send
            // it under the same condition, or the signed and sent headers would differ.
            if (sessionToken != null) put("X-Ratel-Burrow-Session", sessionToken)
        }
        // The hash is over the UTF-8 bytes of bodyJson, and BodyPublishers.ofString also encodes
        // in UTF-8, so the hashed bytes and the sent bytes are the same.
        val bodyHash = RequestSigner.sha256Hex(bodyJson.toByteArray(Charsets.UTF_8))
        val signature = RequestSigner.computeSignature(
            secret = signingKey,
            method = "POST",
            path = path,
            timestamp = timestamp,
            nonce = nonce,
            bodyHash = bodyHash,
            headers = signedHeaders,
        )

        return try {
            // Content-Type is sent but is not among the signed headers, so only the burrow and
            // session headers enter the signature.
            val builder = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(10))
                .header("X-Ratel-Deploy-Timestamp", timestamp.toString())
                .header("X-Ratel-Deploy-Nonce", nonce)
                .header("X-Ratel-Deploy-Signature", signature)
                .header("X-Ratel-Burrow", burrowId)
                .header("Content-Type", "application/json")
            if (sessionToken != null) builder.header("X-Ratel-Burrow-Session", sessionToken)
            httpClient.send(
                builder.POST(HttpRequest.BodyPublishers.ofString(bodyJson)).build(),
                HttpResponse.BodyHandlers.ofString(),
            )
        } catch (_: Throwable) {
            null
        }
    }

    // Unlike the other senders, this one reads the reply as raw bytes for image data, takes no
    // session token and allows 15 seconds before the request times out.
    private fun postForBytes(
        path: String,
        burrowId: String,
        signingKey: String,
        bodyJson: String,
    ): HttpResponse<ByteArray>? {
        val timestamp = clock()
        val nonce = RequestSigner.generateNonce()
        // Only the burrow header is signed, and the builder below sends it with the same value.
        val signedHeaders = mapOf("X-Ratel-Burrow" to burrowId)
        val bodyHash = RequestSigner.sha256Hex(bodyJson.toByteArray(Charsets.UTF_8))
        val signature = RequestSigner.computeSignature(
            secret = signingKey,
            method = "POST",
            path = path,
            timestamp = timestamp,
            nonce = nonce,
            bodyHash = bodyHash,
            headers = signedHeaders,
        )
        return try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(15))
                .header("X-Ratel-Deploy-Timestamp", timestamp.toString())
                .header("X-Ratel-Deploy-Nonce", nonce)
                .header("X-Ratel-Deploy-Signature", signature)
                .header("X-Ratel-Burrow", burrowId)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(bodyJson))
                .build()
            // The status code is not examined here; callers check the range themselves before
            // trusting the bytes.
            httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray())
        } catch (_: Throwable) {
            null
        }
    }
}
