/*
 * Drives the burrow's sign-in surface over HTTP against a TestBurrow: claiming an unclaimed burrow
 * through the gate, the auth config and account link, the caller's own account, and session
 * listing and revocation. Each test opens its own TestBurrow under a distinct name and closes it
 * with use. Inside b.test, c answers as the owner in a claimed burrow, while the bare client
 * carries no session. signedIn turns a token into a client. gatePost drives the stub gate.
 * assertAudit is given the action, actor name, target and source IP that a step should have
 * recorded.
 */
package com.brinoza.burrow.access

import com.brinoza.burrow.TestBurrow
import com.brinoza.burrow.assertAudit
import com.brinoza.burrow.audit
import com.brinoza.burrow.gatePost
import com.brinoza.burrow.postJson
import com.brinoza.burrow.signedIn
import com.brinoza.burrow.str
import com.brinoza.challenge.Sha256Hasher
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Claim, sign-in, the caller's own account and sessions. */
class SignInTest {
    /**
     * Claimed is false here, so the burrow starts with no owner and the whole claim handshake is
     * walked from the first status call to the audit row.
     */
    @Test
    fun `a claim begins, waits for approval at the gate, is collected once and its token signs in`() =
        TestBurrow("claim", claimed = false).use { b ->
            b.test { c ->
                assertEquals("""{"claimed":false}""", c.get("/claim/status").bodyAsText())
                // While unclaimed, the auth config answers Conflict rather than handing out the
                // gate URLs that the signed-in test reads.
                assertEquals(HttpStatusCode.Conflict, c.get("/auth/config").status)
                // A five-character verifier is refused at begin, before any challenge is stored.
                assertEquals(HttpStatusCode.BadRequest, c.postJson("/claim/begin", """{"verifier":"short"}""").status)
                // Forty-three characters is the length this test uses for a verifier that begin
                // accepts.
                val verifier = "v".repeat(43)
                // The challenge is the SHA-256 of the verifier, and the assertion below expects it
                // verbatim in the gate URL that begin returns.
                val challenge = Sha256Hasher.sha256(verifier)
                val begun = c.postJson("/claim/begin", """{"verifier":"$verifier"}""")
                assertEquals("${b.gateUrl}/claim?challenge=$challenge", begun.body<JsonObject>()["next"]!!.jsonPrimitive.content)
                // Accepted, not OK, means the claim is still waiting for the gate's approval;
                // collect can be polled.
                assertEquals(HttpStatusCode.Accepted, c.postJson("/claim/collect", """{"verifier":"$verifier"}""").status)
                // A verifier of the same length whose hash matches no begun challenge is
                // BadRequest, not a pending Accepted.
                assertEquals(HttpStatusCode.BadRequest, c.postJson("/claim/collect", """{"verifier":"${"w".repeat(43)}"}""").status)

                // The stub gate approves the challenge, which is what lets the next collect return
                // a token.
                gatePost(b, "/stub/claims/$challenge/approve")
                // The ip argument sets the source address that the claim's audit row must carry at
                // the end.
                val collected = c.postJson("/claim/collect", """{"verifier":"$verifier"}""", ip = "198.51.100.7")
                assertEquals(HttpStatusCode.OK, collected.status, collected.bodyAsText())
                val owner = signedIn(collected.body<JsonObject>()["token"]!!.jsonPrimitive.content)
                val me = owner.get("/auth/me").body<JsonObject>()
                assertEquals("acct-owner", me["accountId"]!!.jsonPrimitive.content)
                assertEquals("den", me["burrow"]!!.jsonObject["slug"]!!.jsonPrimitive.content)
                // Once collected, the status flips, and begin and collect both answer Conflict, so
                // a claim's token can be collected only once.
                assertEquals("""{"claimed":true}""", c.get("/claim/status").bodyAsText())
                assertEquals(HttpStatusCode.Conflict, c.postJson("/claim/begin", """{"verifier":"$verifier"}""").status)
                assertEquals(HttpStatusCode.Conflict, c.postJson("/claim/collect", """{"verifier":"$verifier"}""").status)
                assertAudit(owner, "burrow.claim", "owner", "den", "198.51.100.7")
            }
        }

    /**
     * Uses a claimed burrow, so c is the owner and the config is served instead of Conflict.
     */
    @Test
    fun `config, account link, me and logout answer the signed-in member and refuse others`() = TestBurrow("auth").use { b ->
        b.test { c ->
            assertEquals(
                """{"slug":"den","loginUrl":"${b.gateUrl}","apiUrl":"${b.gateUrl}"}""",
                c.get("/auth/config").bodyAsText(),
            )
            // A client that does not follow redirects lets the Location header itself be compared;
            // the slug den goes in the from parameter.
            val link = createClient { followRedirects = false }.get("/auth/account")
            assertEquals("${b.gateUrl}/account?from=den", link.headers[HttpHeaders.Location])

            val me = c.get("/auth/me").body<JsonObject>()
            assertEquals(true, me["owner"]!!.jsonPrimitive.content.toBoolean())
            assertTrue(me["capabilities"]!!.jsonArray.any { it.jsonPrimitive.content == "member.delete" })
            // Both a request with no session and one with an unknown token are Unauthorized.
            assertEquals(HttpStatusCode.Unauthorized, client.get("/auth/me").status)
            assertEquals(HttpStatusCode.Unauthorized, signedIn("not-a-session").get("/auth/me").status)

            // A second session for the owner is the one logged out, so c's own session survives to
            // read the audit afterwards.
            val other = signedIn(b.token())
            // The CF-Connecting-IP header is the source address expected on the signout audit row.
            val out = other.post("/auth/logout") { header("CF-Connecting-IP", "198.51.100.8") }
            // Logout answers with the gate's signout URL as next, and the session stops working at
            // once.
            assertEquals("""{"next":"${b.gateUrl}/signout"}""", out.bodyAsText())
            assertEquals(HttpStatusCode.Unauthorized, other.get("/auth/me").status)
            assertAudit(c, "auth.signout", "owner", "session", "198.51.100.8")
        }
    }

    /**
     * Covers the account routes under /v1/account, where the gate's refusals come back as 422
     * bodies naming a code or field.
     */
    @Test
    fun `the caller changes their own username, avatar and password, with the gate's refusals as field errors`() =
        TestBurrow("account").use { b ->
            b.test { c ->
                val posture = c.get("/v1/account/posture").body<JsonObject>()
                assertEquals("true", posture["hasPassword"]!!.jsonPrimitive.content)

                // Renaming returns the new name, and the audit row targets that new name.
                val renamed = c.postJson("/v1/account/username", """{"username":"den-keeper"}""", ip = "198.51.100.9")
                assertEquals("""{"username":"den-keeper"}""", renamed.bodyAsText())
                assertAudit(c, "account.username", "owner", "den-keeper", "198.51.100.9")
                // A name with upper case, a space and punctuation is refused with INVALID_USERNAME
                // in the body.
                val bad = c.postJson("/v1/account/username", """{"username":"No Spaces!"}""")
                assertEquals(HttpStatusCode.UnprocessableEntity, bad.status)
                assertTrue(bad.bodyAsText().contains("INVALID_USERNAME"), bad.bodyAsText())

                // Only four bytes are uploaded; the route stores them under the given mime type,
                // and the fetch below must return them byte for byte as PNG.
                val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
                val upload = """{"upload":{"mime":"image/png","base64":"${Base64.getEncoder().encodeToString(png)}"}}"""
                val avatar = c.postJson("/v1/account/avatar", upload).body<JsonObject>()["avatar"]!!.jsonPrimitive.content
                val image = c.get("/v1/avatars/$avatar")
                assertEquals(ContentType.Image.PNG, image.contentType())
                assertTrue(png.contentEquals(image.bodyAsBytes()))
                // Unknown avatar ids are NotFound, and avatars are served only to signed-in
                // callers.
                assertEquals(HttpStatusCode.NotFound, c.get("/v1/avatars/av-unknown").status)
                assertEquals(HttpStatusCode.Unauthorized, client.get("/v1/avatars/$avatar").status)
                // A text/plain upload is refused even though its base64 is valid.
                val notImage = c.postJson("/v1/account/avatar", """{"upload":{"mime":"text/plain","base64":"aGk="}}""")
                assertEquals(HttpStatusCode.UnprocessableEntity, notImage.status)
                // The actor is now den-keeper because of the rename above; the avatar call sent no
                // ip, so the row's source IP is null.
                assertAudit(c, "account.avatar", "den-keeper", avatar, null)

                // A wrong current password comes back as a field error on currentPassword, not as
                // a bare status.
                val wrong = c.postJson("/v1/account/password", """{"currentPassword":"nope","newPassword":"long-enough-1"}""")
                assertEquals(HttpStatusCode.UnprocessableEntity, wrong.status)
                assertTrue(wrong.bodyAsText().contains("\"field\":\"currentPassword\""), wrong.bodyAsText())
                val changed = c.postJson(
                    "/v1/account/password",
                    """{"currentPassword":"stand-in-password","newPassword":"long-enough-1","signOutOtherDevices":false}""",
                )
                assertEquals(HttpStatusCode.NoContent, changed.status)
                // Rows are read newest first, so the successful change precedes the earlier
                // refusal, which is recorded as DENIED.
                val outcomes = c.audit("account.password").map { it.str("outcome") }
                assertEquals(listOf("SUCCESS", "DENIED"), outcomes)
            }
        }

    /**
     * Revoking a session ends it for its holder, and a viewer cannot revoke the owner's session.
     */
    @Test
    fun `sessions are listed and one is revoked, which ends it, and a member can't revoke the owner's`() = TestBurrow("sessions").use { b ->
        b.test { c ->
            val laptop = signedIn(b.token())
            val sessions = c.get("/v1/sessions").body<JsonObject>()["sessions"]!!.jsonArray.map { it.jsonObject }
            assertEquals(1, sessions.count { it["current"]!!.jsonPrimitive.content == "true" })
            // With only c's session and laptop's, the first non-current row is laptop's.
            val other = sessions.first { it["current"]!!.jsonPrimitive.content == "false" }["id"]!!.jsonPrimitive.content
            assertEquals(HttpStatusCode.NoContent, c.post("/v1/sessions/$other/revoke") { header("CF-Connecting-IP", "198.51.100.10") }.status)
            assertEquals(HttpStatusCode.Unauthorized, laptop.get("/auth/me").status)
            assertAudit(c, "session.revoke", "owner", other, "198.51.100.10")

            // Vera is invited as a viewer and signed in with her own token; her revoke of the
            // owner's current session is Forbidden.
            c.postJson("/v1/members/invite", """{"email":"vera@example.test","roleId":"viewer"}""")
            val vera = signedIn(b.token("vera@example.test"))
            val mine = sessions.first { it["current"]!!.jsonPrimitive.content == "true" }["id"]!!.jsonPrimitive.content
            assertEquals(HttpStatusCode.Forbidden, vera.post("/v1/sessions/$mine/revoke").status)
            assertEquals(HttpStatusCode.Unauthorized, client.get("/v1/sessions").status)
        }
    }
}
