package com.brinoza.burrow.access

import com.brinoza.burrow.TestBurrow
import com.brinoza.burrow.assertAudit
import com.brinoza.burrow.audit
import com.brinoza.burrow.postJson
import com.brinoza.burrow.send
import com.brinoza.burrow.signedIn
import com.brinoza.burrow.waitFor
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Members and roles, download tickets and remote access with the relay. */
class PeopleTest {
    /**
     * One member, bob, goes through invite, role change, disable, enable and removal, with his own
     * client checked after each step.
     */
    @Test
    fun `members are invited, given a role, disabled, enabled and removed, and a viewer can't change them`() =
        TestBurrow("members").use { b ->
            b.test { c ->
                val invited = c.postJson("/v1/members/invite", """{"email":"Bob@Example.test","roleId":"viewer"}""", ip = "198.51.100.20")
                // The response body is the failure message, so a failing status shows the server's
                // error text.
                assertEquals(HttpStatusCode.OK, invited.status, invited.bodyAsText())
                assertAudit(c, "member.invite", "owner", "bob@example.test", "198.51.100.20")
                // Inviting the same address again is refused with 403.
                assertEquals(HttpStatusCode.Forbidden, c.postJson("/v1/members/invite", """{"email":"bob@example.test","roleId":"viewer"}""").status)

                val bob = signedIn(b.token("bob@example.test"))
                val roster = bob.get("/v1/members").body<JsonObject>()["members"]!!.jsonArray.map { it.jsonObject }
                // Bob's accountId is read from the roster because the role, disable and remove
                // calls name him by accountId, not email.
                val bobId = roster.first { it["email"]!!.jsonPrimitive.content == "bob@example.test" }["accountId"]!!.jsonPrimitive.content
                val refused = bob.postJson("/v1/members/invite", """{"email":"eve@example.test","roleId":"viewer"}""")
                // The viewer role lacks member.write, and the refusal names the missing capability
                // in its exact body.
                assertEquals("""{"error":"You don't have member.write in this burrow."}""", refused.bodyAsText())
                assertEquals(HttpStatusCode.Forbidden, refused.status)

                // Saving a role answers with the full role list, so the new role's generated id is
                // found by its name.
                val roles = c.postJson("/v1/roles/save", """{"name":"Ops","capabilities":["member.read","member.write"]}""")
                val ops = roles.body<JsonObject>()["roles"]!!.jsonArray.map { it.jsonObject }
                    .first { it["name"]!!.jsonPrimitive.content == "Ops" }["id"]!!.jsonPrimitive.content
                assertEquals(HttpStatusCode.OK, c.postJson("/v1/members/role", """{"accountId":"$bobId","roleId":"$ops"}""").status)
                assertAudit(c, "member.role", "owner", "bob@example.test", null)
                // The invite bob was refused before now succeeds, so the check uses his current
                // role.
                assertEquals(HttpStatusCode.OK, bob.postJson("/v1/members/invite", """{"email":"eve@example.test","roleId":"viewer"}""").status)

                assertEquals(HttpStatusCode.OK, c.postJson("/v1/members/disable", """{"accountId":"$bobId","disabled":true}""").status)
                // A disabled member's token gets 401, not 403.
                assertEquals(HttpStatusCode.Unauthorized, bob.get("/v1/members").status)
                assertEquals(HttpStatusCode.OK, c.postJson("/v1/members/disable", """{"accountId":"$bobId","disabled":false}""").status)
                assertEquals(HttpStatusCode.OK, bob.get("/v1/members").status)
                // Disable and enable each write one member.access row about bob.
                assertEquals(listOf("bob@example.test", "bob@example.test"), c.audit("member.access").map { it["targetName"]!!.jsonPrimitive.content })

                // A leading space and capitals in the address still match eve, and the response
                // lists the members who remain.
                val removed = c.postJson("/v1/members/remove", """{"email":" Eve@example.test"}""")
                assertTrue(removed.bodyAsText().let { "bob@" in it && "eve@" !in it }, removed.bodyAsText())
                assertAudit(c, "member.remove", "owner", "eve@example.test", null)
                // Removal also accepts an accountId; its status goes unchecked because the 401
                // that follows shows it took effect.
                c.postJson("/v1/members/remove", """{"accountId":"$bobId"}""")
                assertEquals(HttpStatusCode.Unauthorized, bob.get("/v1/members").status)
                // The newest member.list row names bob as the actor.
                assertAudit(c, "member.list", "bob", "members", null)
            }
        }

    /**
     * Role CRUD: the seeded roles, refusal of unknown capabilities, and deleting a role that
     * members still hold.
     */
    @Test
    fun `roles are listed, saved and deleted with their members moved, and unknown capabilities refused`() =
        TestBurrow("roles").use { b ->
            b.test { c ->
                val seeded = c.get("/v1/roles").body<JsonObject>()["roles"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }
                // A fresh burrow seeds exactly owner and viewer, in this order.
                assertEquals(listOf("owner", "viewer"), seeded)
                // An unknown capability is refused with 403, not 400.
                assertEquals(HttpStatusCode.Forbidden, c.postJson("/v1/roles/save", """{"name":"Bad","capabilities":["nothing.read"]}""").status)
                // " Ops " is stored trimmed, so the lookup below matches "Ops".
                val saved = c.postJson("/v1/roles/save", """{"name":" Ops ","capabilities":["console.read"]}""", ip = "198.51.100.21")
                val ops = saved.body<JsonObject>()["roles"]!!.jsonArray.map { it.jsonObject }.first { it["name"]!!.jsonPrimitive.content == "Ops" }
                val opsId = ops["id"]!!.jsonPrimitive.content
                assertAudit(c, "role.save", "owner", "Ops", "198.51.100.21")

                // Ann is invited into Ops so that deleting the role has a member to move.
                c.postJson("/v1/members/invite", """{"email":"ann@example.test","roleId":"$opsId"}""")
                // Without reassignTo the delete is refused, and the message asks for the role to
                // be moved.
                val held = c.postJson("/v1/roles/delete", """{"id":"$opsId"}""")
                assertEquals(HttpStatusCode.Forbidden, held.status)
                assertTrue(held.bodyAsText().contains("Move this role"), held.bodyAsText())
                // With reassignTo the role's members move to viewer before the role goes.
                val deleted = c.postJson("/v1/roles/delete", """{"id":"$opsId","reassignTo":"viewer"}""")
                assertEquals(HttpStatusCode.OK, deleted.status)
                assertTrue(!deleted.bodyAsText().contains(opsId))
                val ann = c.get("/v1/members").body<JsonObject>()["members"]!!.jsonArray.map { it.jsonObject }
                    .first { it["email"]!!.jsonPrimitive.content == "ann@example.test" }
                assertEquals("viewer", ann["roleId"]!!.jsonPrimitive.content)
                val row = c.audit("role.delete").first()
                assertEquals("Ops", row["targetName"]!!.jsonPrimitive.content)
                // The summary names the target role by its display name Viewer, while its id is
                // viewer.
                assertTrue(row["summary"]!!.jsonPrimitive.content.contains("Viewer"), row.toString())
                // The GET /v1/roles at the start wrote this role.list row.
                assertAudit(c, "role.list", "owner", "roles", null)
            }
        }

    /**
     * Download tickets: single use, checked against the file's capability, and tied to the session
     * that issued them.
     */
    @Test
    fun `a download ticket for a log or a backup is redeemed once, and needs the file's capability`() =
        TestBurrow("downloads").use { b ->
            File(b.dataDir, "logs").apply { mkdirs() }.resolve("burrow.log").writeText("log line\n")
            // The log and the backup are written before the test host starts, so both exist when
            // tickets are asked for.
            val backups = b.services.backupStore.directoryFor(null).apply { mkdirs() }
            backups.resolve("burrow-20240101-000000.rkb").writeText("backup bytes")
            b.test { c ->
                val url = c.postJson("/v1/downloads/tickets", """{"kind":"LOG","name":"burrow.log"}""")
                    .body<JsonObject>()["url"]!!.jsonPrimitive.content
                // The default test client sends no bearer token, so the ticket URL alone
                // authorizes the download.
                val first = client.get(url)
                assertEquals("log line\n", first.bodyAsText())
                // A second redemption of the same ticket gets 410 Gone.
                assertEquals(HttpStatusCode.Gone, client.get(url).status)
                // A log name with no such file gets 404; a request with no name gets 400.
                assertEquals(HttpStatusCode.NotFound, c.postJson("/v1/downloads/tickets", """{"kind":"LOG","name":"other.txt"}""").status)
                assertEquals(HttpStatusCode.BadRequest, c.postJson("/v1/downloads/tickets", """{"kind":"LOG"}""").status)

                val backup = c.postJson("/v1/downloads/tickets", """{"kind":"BACKUP","name":"burrow-20240101-000000.rkb"}""")
                    .body<JsonObject>()["url"]!!.jsonPrimitive.content
                // The CF-Connecting-IP header sent with the redemption becomes the source IP of
                // the backup.downloaded row.
                assertEquals("backup bytes", client.get(backup) { header("CF-Connecting-IP", "198.51.100.22") }.bodyAsText())
                assertAudit(c, "backup.downloaded", "owner", "burrow-20240101-000000.rkb", "198.51.100.22")

                c.postJson("/v1/members/invite", """{"email":"val@example.test","roleId":"viewer"}""")
                val viewer = signedIn(b.token("val@example.test"))
                // A viewer cannot get a backup ticket at all.
                val refused = viewer.postJson("/v1/downloads/tickets", """{"kind":"BACKUP","name":"burrow-20240101-000000.rkb"}""")
                assertEquals(HttpStatusCode.Forbidden, refused.status)
                // A second owner session, so logging it out leaves c's token valid.
                val signedOut = signedIn(b.token())
                val pending = signedOut.postJson("/v1/downloads/tickets", """{"kind":"LOG","name":"burrow.log"}""")
                    .body<JsonObject>()["url"]!!.jsonPrimitive.content
                signedOut.postJson("/auth/logout", "")
                // A ticket not yet redeemed is refused with 401 once the session that issued it
                // has logged out.
                assertEquals(HttpStatusCode.Unauthorized, client.get(pending).status)
            }
        }

    /**
     * Remote access settings: who may change them, port range, reachability, and the relay
     * following both the restriction and its own switch.
     */
    @Test
    fun `remote access is read, changed only from the local network, checked for reach, and the relay goes on and off`() =
        TestBurrow("remote").use { b ->
            b.test { c ->
                // The relay is on by default and comes up with the program.
                val session = b.services.authSession!!
                // The relay is up only when the session has its domain and the certificate file
                // exists; waitFor polls this because the relay comes up after the request returns.
                val relayUp = { session.relayDomain == "relay.localhost" && File(b.dataDir, "relay/relay-fullchain.pem").isFile }
                assertEquals("true", c.get("/v1/remote-access").body<JsonObject>()["relayEnabled"]!!.jsonPrimitive.content)
                waitFor(relayUp)
                // A change from a public address is refused with 403.
                assertEquals(HttpStatusCode.Forbidden, c.send(HttpMethod.Put, "/v1/remote-access", """{"restrictToLocalNetwork":false}""", "203.0.113.9").status)
                // Port 70000 is outside the TCP range 1 to 65535, so it gets 400.
                assertEquals(HttpStatusCode.BadRequest, c.send(HttpMethod.Put, "/v1/remote-access", """{"restrictToLocalNetwork":false,"port":70000}""").status)

                // An open listening socket gives the reachability check a port that answers; the
                // socket closes when this block ends.
                ServerSocket(0).use { open ->
                    assertEquals(
                        HttpStatusCode.NoContent,
                        c.send(HttpMethod.Put, "/v1/remote-access", """{"restrictToLocalNetwork":false,"port":${open.localPort}}""", "10.0.0.5").status,
                    )
                    assertAudit(c, "network.restrict.change", "owner", "network", "10.0.0.5")
                    val reach = c.get("/v1/remote-access/reachability").body<JsonObject>()
                    assertEquals("true", reach["reachable"]!!.jsonPrimitive.content, reach.toString())
                    assertEquals(open.localPort.toString(), c.get("/v1/remote-access").body<JsonObject>()["port"]!!.jsonPrimitive.content)
                }
                // Restricting to the local network stops the relay; lifting it brings the relay back.
                assertEquals(HttpStatusCode.NoContent, c.send(HttpMethod.Put, "/v1/remote-access", """{"restrictToLocalNetwork":true}""").status)
                // Checked at once without waitFor, so restricting stops the relay before the PUT
                // returns.
                assertNull(session.relayDomain)
                assertEquals("local-only", c.get("/v1/remote-access/reachability").body<JsonObject>()["reason"]!!.jsonPrimitive.content)
                // Its status goes unchecked; waitFor below confirms that the relay came back.
                c.send(HttpMethod.Put, "/v1/remote-access", """{"restrictToLocalNetwork":false}""")
                waitFor(relayUp)

                assertEquals(HttpStatusCode.NoContent, c.send(HttpMethod.Put, "/v1/remote-access/relay", """{"enabled":false}""").status)
                assertNull(session.relayDomain)
                assertEquals("false", c.get("/v1/remote-access").body<JsonObject>()["relayEnabled"]!!.jsonPrimitive.content)
                assertAudit(c, "network.relay.change", "owner", "relay", null)
                assertEquals(HttpStatusCode.NoContent, c.send(HttpMethod.Put, "/v1/remote-access/relay", """{"enabled":true}""").status)
                waitFor(relayUp)
                // One row for turning the relay off and one for turning it back on; restriction
                // changes write network.restrict.change rows instead.
                assertEquals(2, c.audit("network.relay.change").size)
            }
        }
}
