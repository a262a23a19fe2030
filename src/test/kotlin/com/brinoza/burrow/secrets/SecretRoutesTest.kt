/*
 * Drives the secrets HTTP API end to end through one TestBurrow named "secrets". Each request
 * carries a fixed source IP and goes through expect, which checks the status and parses any body
 * as JSON. The tests then check the answers and the audit rows the calls left behind. With the
 * PER_CLASS lifecycle the same burrow serves every test in the class, so projects made by one test
 * stay visible to the others. The last test rotates the master key and reads every kind of sealed
 * value back, and a second class covers a key supplied through the environment.
 */
package com.brinoza.burrow.secrets

import com.brinoza.burrow.TestBurrow
import com.brinoza.burrow.audit
import com.brinoza.burrow.send
import com.brinoza.burrow.str
import com.brinoza.burrow.machines.access.Machine
import com.brinoza.burrow.platform.core.MasterKeyRing
import com.brinoza.geoip.GeoipCredentials
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

/** Projects, environments, secrets, machine grants and encryption. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SecretRoutesTest {
    /**
     * One instance serves all tests here because of the PER_CLASS lifecycle, and close shuts it
     * down once after the last test.
     */
    private val burrow = TestBurrow("secrets")

    @AfterAll
    fun close() = burrow.close()

    /**
     * Sent as the source address of every request so audit rows can be matched on it; it lies in a
     * range reserved for documentation.
     */
    private val ip = "203.0.113.9"

    /**
     * Sends one request and fails with the method, path and raw body when the status differs. It
     * returns the parsed JSON, or null when the body is blank as with 204 No Content, so callers
     * use !! only where a body must exist.
     */
    private suspend fun HttpClient.expect(status: HttpStatusCode, method: HttpMethod, path: String, body: String? = null): JsonElement? {
        val response = send(method, path, body, ip)
        val text = response.bodyAsText()
        assertEquals(status, response.status, "$method $path: $text")
        return text.takeIf { it.isNotBlank() }?.let(Json::parseToJsonElement)
    }

    /**
     * A GET that must answer 200 with a JSON object; !! and jsonObject throw if the body is empty
     * or is an array.
     */
    private suspend fun HttpClient.ok(path: String) = expect(HttpStatusCode.OK, HttpMethod.Get, path)!!.jsonObject

    /** The audit rows of [action], newest first, as (actor, target, ip). */
    private suspend fun HttpClient.rows(action: String) =
        audit(action).map { Triple(it.str("actorName"), it.str("targetName"), it.str("sourceIp")) }

    /**
     * Creates a project from a display name and leaves the slug to the server, so " Alpha " below
     * ends up as alpha.
     */
    private suspend fun HttpClient.project(slug: String) =
        expect(HttpStatusCode.Created, HttpMethod.Post, "/v1/projects", """{"name":"$slug"}""")

    /**
     * Reads the value field of a successful GET; it serves plain secrets and ?field= reads of
     * structured ones alike.
     */
    private suspend fun HttpClient.value(path: String) = ok(path).str("value")

    @Test
    fun `projects are created, listed, renamed, reordered and deleted with their secrets`() = burrow.test { c ->
        c.project(" Alpha ")
        c.project("beta")
        c.expect(HttpStatusCode.Conflict, HttpMethod.Post, "/v1/projects", """{"name":"alpha"}""")
        // A name that starts with a digit is refused with 400.
        c.expect(HttpStatusCode.BadRequest, HttpMethod.Post, "/v1/projects", """{"name":"9lives"}""")
        c.expect(HttpStatusCode.Created, HttpMethod.Post, "/v1/projects/alpha/environments/dev/secrets", """{"name":"K","value":"v"}""")

        // Picked by slug with single because the list also holds projects from other tests.
        val alpha = c.ok("/v1/projects")["projects"]!!.jsonArray.single { it.str("slug") == "alpha" }
        // A new project starts with three environments, the one secret written above, and
        // createdBy set to the acting user, owner.
        assertEquals(listOf("3", "1", "owner"), listOf("environmentCount", "secretCount", "createdBy").map { alpha.str(it) })

        // Renaming to Gamma re-derives the slug as gamma; afterwards the old slug answers 404, and
        // renaming onto a slug in use answers 409.
        assertEquals("gamma", c.expect(HttpStatusCode.OK, HttpMethod.Post, "/v1/projects/alpha/rename", """{"name":"Gamma"}""").str("slug"))
        c.expect(HttpStatusCode.Conflict, HttpMethod.Post, "/v1/projects/gamma/rename", """{"name":"beta"}""")
        c.expect(HttpStatusCode.NotFound, HttpMethod.Post, "/v1/projects/alpha/rename", """{"name":"delta"}""")

        // An order that leaves projects out is refused, so a reorder must list every project.
        c.expect(HttpStatusCode.BadRequest, HttpMethod.Put, "/v1/projects/order", """{"order":["beta"]}""")
        // The order names every project (other tests' too), gamma first.
        val order = listOf("gamma") + c.ok("/v1/projects")["projects"]!!.jsonArray.map { it.str("slug") }.minus("gamma")
        c.expect(HttpStatusCode.NoContent, HttpMethod.Put, "/v1/projects/order", """{"order":${Json.encodeToString(order)}}""")
        // The list comes back in exactly the stored order.
        assertEquals(order, c.ok("/v1/projects")["projects"]!!.jsonArray.map { it.str("slug") })

        // Its environments, secrets and values go with it (the schema's cascades; without them the delete fails).
        c.expect(HttpStatusCode.NoContent, HttpMethod.Delete, "/v1/projects/gamma")
        // Deleting the same slug again answers 404 rather than succeeding a second time.
        c.expect(HttpStatusCode.NotFound, HttpMethod.Delete, "/v1/projects/gamma")
        c.expect(HttpStatusCode.NoContent, HttpMethod.Delete, "/v1/projects/beta")

        // assertContains, not single, because other tests also create and delete projects. Only
        // this test renames a project, so that row is single, and its target is the new slug
        // gamma.
        assertContains(c.rows("project.create"), Triple("owner", "alpha", ip))
        assertEquals(Triple("owner", "gamma", ip), c.rows("project.rename").single())
        assertContains(c.rows("project.delete"), Triple("owner", "gamma", ip))
    }

    @Test
    fun `environments are listed, created, renamed and deleted, defaults stay`() = burrow.test { c ->
        c.project("envs")
        val base = "/v1/projects/envs/environments"
        // A fresh project holds exactly the three default environments, in the order dev, prod,
        // staging.
        assertEquals(listOf("dev", "prod", "staging"), c.ok(base)["environments"]!!.jsonArray.map { it.str("slug") })
        // A custom environment's slug is its category before its name: category staging and name
        // qa give staging-qa, and it is not a default.
        val created = c.expect(HttpStatusCode.Created, HttpMethod.Post, base, """{"name":"qa","category":"staging"}""")
        assertEquals(listOf("staging-qa", "staging", "false"), listOf(created.str("slug"), created.str("category"), created.str("isDefault")))
        c.expect(HttpStatusCode.Conflict, HttpMethod.Post, base, """{"name":"qa","category":"staging"}""")
        c.expect(HttpStatusCode.NotFound, HttpMethod.Post, "/v1/projects/nope/environments", """{"name":"qa","category":"staging"}""")

        // A default environment can't be renamed (409). The custom one can, and it keeps its
        // category prefix, so uat becomes staging-uat.
        c.expect(HttpStatusCode.Conflict, HttpMethod.Post, "$base/dev/rename", """{"name":"develop"}""")
        assertEquals("staging-uat", c.expect(HttpStatusCode.OK, HttpMethod.Post, "$base/staging-qa/rename", """{"name":"uat"}""").str("slug"))
        c.expect(HttpStatusCode.Created, HttpMethod.Post, "$base/staging-uat/secrets", """{"name":"K","value":"v"}""")
        // secretCount counts the secrets written into that environment, here the one K.
        assertEquals("1", c.ok(base)["environments"]!!.jsonArray.first { it.str("slug") == "staging-uat" }.str("secretCount"))

        // Deleting a default is refused with 409. A custom environment is deleted once, and a
        // second delete answers 404.
        c.expect(HttpStatusCode.Conflict, HttpMethod.Delete, "$base/prod")
        c.expect(HttpStatusCode.NoContent, HttpMethod.Delete, "$base/staging-uat")
        c.expect(HttpStatusCode.NotFound, HttpMethod.Delete, "$base/staging-uat")
        // Only the three defaults remain.
        assertEquals(3, c.ok(base)["environments"]!!.jsonArray.size)
        // The audit target of an environment is written as project slug / environment slug.
        assertEquals(Triple("owner", "envs/staging-uat", ip), c.rows("environment.delete").single())
    }

    @Test
    fun `a secret keeps its versions, reverts by sealing an old value anew, and is renamed, reordered and deleted`() = burrow.test { c ->
        c.project("api")
        val env = "/v1/projects/api/environments/dev/secrets"
        // The first write of a name makes version 1 with type string. Writing the same name again
        // makes version 2 rather than a conflict.
        val set = c.expect(HttpStatusCode.Created, HttpMethod.Post, env, """{"name":"DB_URL","value":"postgres://one"}""")
        assertEquals(listOf("1", "string"), listOf(set.str("version"), set.str("type")))
        assertEquals("2", c.expect(HttpStatusCode.Created, HttpMethod.Post, env, """{"name":"DB_URL","value":"postgres://two"}""").str("version"))
        // With create set to true the write may only make a new secret, so an existing name
        // answers 409.
        c.expect(HttpStatusCode.Conflict, HttpMethod.Post, env, """{"name":"DB_URL","value":"x","create":true}""")
        // A name with a space is refused with 400, and an unknown environment answers 404.
        c.expect(HttpStatusCode.BadRequest, HttpMethod.Post, env, """{"name":"bad name","value":"x"}""")
        c.expect(HttpStatusCode.NotFound, HttpMethod.Post, "/v1/projects/api/environments/nope/secrets", """{"name":"A","value":"x"}""")

        assertEquals("postgres://two", c.value("$env/DB_URL"))
        assertEquals("postgres://one", c.value("$env/DB_URL/versions/1"))
        // A version number that was never written answers 404.
        c.expect(HttpStatusCode.NotFound, HttpMethod.Get, "$env/DB_URL/versions/9")
        // Versions count per environment: prod holds none.
        c.expect(HttpStatusCode.NotFound, HttpMethod.Get, "/v1/projects/api/environments/prod/secrets/DB_URL")

        // Reverting to version 1 writes its value again as a new version 3 rather than dropping
        // version 2, which stays readable below. An unknown version answers 404.
        val reverted = c.expect(HttpStatusCode.OK, HttpMethod.Post, "$env/DB_URL/revert", """{"version":1}""")
        assertEquals(listOf("1", "3"), listOf(reverted.str("fromVersion"), reverted.str("newVersion")))
        c.expect(HttpStatusCode.NotFound, HttpMethod.Post, "$env/DB_URL/revert", """{"version":7}""")
        assertEquals("postgres://one", c.value("$env/DB_URL"))
        assertEquals("postgres://two", c.value("$env/DB_URL/versions/2"))

        val history = c.ok("$env/DB_URL/history")
        // Sorted before comparing, so the test does not depend on the order the history is
        // returned in.
        assertEquals(listOf(3, 2, 1), history["versions"]!!.jsonArray.map { it.jsonObject["version"]!!.jsonPrimitive.int }.sortedDescending())
        assertEquals(setOf("owner"), history["versions"]!!.jsonArray.map { it.str("createdBy") }.toSet())

        c.expect(HttpStatusCode.Created, HttpMethod.Post, env, """{"name":"API_KEY","value":"k"}""")
        val list = c.expect(HttpStatusCode.OK, HttpMethod.Get, env)!!.jsonArray
        // Each entry carries the latest version, DB_URL at 3 after the revert. Before the reorder
        // the list puts API_KEY first.
        assertEquals(listOf("API_KEY" to "1", "DB_URL" to "3"), list.map { it.str("name") to it.str("version") })
        c.expect(HttpStatusCode.NoContent, HttpMethod.Put, "$env/order", """{"order":["DB_URL","API_KEY"]}""")
        // As with projects, an order naming only some of the secrets is refused with 400.
        c.expect(HttpStatusCode.BadRequest, HttpMethod.Put, "$env/order", """{"order":["API_KEY"]}""")
        assertEquals(listOf("DB_URL", "API_KEY"), c.expect(HttpStatusCode.OK, HttpMethod.Get, env)!!.jsonArray.map { it.str("name") })

        // Renaming happens at project level, with no environment in the path, and a name already
        // in use answers 409.
        c.expect(HttpStatusCode.Conflict, HttpMethod.Post, "/v1/projects/api/secrets/DB_URL/rename", """{"name":"API_KEY"}""")
        assertEquals("DATABASE_URL", c.expect(HttpStatusCode.OK, HttpMethod.Post, "/v1/projects/api/secrets/DB_URL/rename", """{"name":"DATABASE_URL"}""").str("name"))
        assertEquals("postgres://one", c.value("$env/DATABASE_URL"))

        c.expect(HttpStatusCode.NoContent, HttpMethod.Delete, "$env/DATABASE_URL")
        c.expect(HttpStatusCode.NotFound, HttpMethod.Get, "$env/DATABASE_URL")
        c.expect(HttpStatusCode.NotFound, HttpMethod.Delete, "$env/DATABASE_URL")

        // Audit targets keep the name as it was when the action ran. The two writes are versions 1
        // and 2: the revert is logged as secret.revert, and the refused create-only write left no
        // row.
        assertEquals(Triple("owner", "api/dev/DB_URL", ip), c.rows("secret.revert").single())
        assertEquals(2, c.rows("secret.write").count { it.second == "api/dev/DB_URL" })
    }

    @Test
    fun `a structured secret holds typed fields, read whole or one at a time, each field versioned`() = burrow.test { c ->
        c.project("svc")
        val env = "/v1/projects/svc/environments/staging/secrets"
        // port is typed integer, so its values must parse as whole numbers, which is why "lots" is
        // refused with 400 further down.
        val body = """{"name":"SMTP","fields":[{"name":"host","type":"string","value":"mail.test"},{"name":"port","type":"integer","value":"587"}]}"""
        // The create answer lists only the field names, in request order. Sending the same body
        // again answers 409, and an empty field list answers 400.
        assertEquals(listOf("host", "port"), c.expect(HttpStatusCode.Created, HttpMethod.Post, "$env/structured", body)!!.jsonObject["fields"]!!.jsonArray.map { it.jsonPrimitive.content })
        c.expect(HttpStatusCode.Conflict, HttpMethod.Post, "$env/structured", body)
        c.expect(HttpStatusCode.BadRequest, HttpMethod.Post, "$env/structured", """{"name":"X","fields":[]}""")

        // The schema is read at project level, with no environment in the path, and gives each
        // field's name and type.
        val schema = c.ok("/v1/projects/svc/secrets/SMTP/fields")["fields"]!!.jsonArray
        assertEquals(listOf("host" to "string", "port" to "integer"), schema.map { it.str("name") to it.str("type") })

        val whole = c.ok("$env/SMTP")["fields"]!!.jsonArray
        assertEquals(listOf("host" to "mail.test", "port" to "587"), whole.map { it.str("name") to it.str("value") })
        // ?field= selects one field and answers with a plain value; a field the schema lacks
        // answers 404.
        assertEquals("587", c.value("$env/SMTP?field=port"))
        c.expect(HttpStatusCode.NotFound, HttpMethod.Get, "$env/SMTP?field=user")

        // Updating one field versions that field alone: port moves to version 2, host stays as it
        // was, and version 1 of the secret still reads port 587.
        val field = c.expect(HttpStatusCode.OK, HttpMethod.Put, "$env/SMTP/fields/port", """{"value":"2525"}""")
        assertEquals("2", field.str("version"))
        c.expect(HttpStatusCode.BadRequest, HttpMethod.Put, "$env/SMTP/fields/port", """{"value":"lots"}""")
        c.expect(HttpStatusCode.NotFound, HttpMethod.Put, "$env/SMTP/fields/user", """{"value":"x"}""")
        assertEquals("2525", c.value("$env/SMTP?field=port"))
        assertEquals("587", c.value("$env/SMTP/versions/1?field=port"))
        val first = c.ok("$env/SMTP/versions/1")["fields"]!!.jsonArray
        assertEquals(listOf("host" to "mail.test", "port" to "587"), first.map { it.str("name") to it.str("value") })
        assertEquals("mail.test", c.value("$env/SMTP?field=host"))
        assertEquals(listOf(2, 1), c.ok("$env/SMTP/history?field=port")["versions"]!!.jsonArray.map { it.jsonObject["version"]!!.jsonPrimitive.int }.sortedDescending())

        // A single value and a structured secret don't stand in for each other.
        c.expect(HttpStatusCode.BadRequest, HttpMethod.Post, env, """{"name":"SMTP","value":"x"}""")
        c.expect(HttpStatusCode.Created, HttpMethod.Post, env, """{"name":"PLAIN","value":"x"}""")
        c.expect(HttpStatusCode.Conflict, HttpMethod.Put, "$env/PLAIN/fields/host", """{"value":"x"}""")
        c.expect(HttpStatusCode.BadRequest, HttpMethod.Get, "/v1/projects/svc/secrets/PLAIN/fields")
    }

    @Test
    fun `a machine's categories in a project are set, audited and listed`() = burrow.test { c ->
        c.project("grants")
        val id = UUID.randomUUID()
        // The machine is inserted through the repository rather than over HTTP, and the project
        // lists no machines until one is granted categories.
        burrow.services.machineRepository.insert(Machine(id, "ci-runner", "AAAA", "agent", true, true, System.currentTimeMillis(), null, null))
        assertEquals(0, c.ok("/v1/projects/grants/machines")["machines"]!!.jsonArray.size)

        val path = "/v1/projects/grants/machines/$id/categories"
        // Categories are the full words production and development; the short form prod is refused
        // with 400. An unknown machine or project answers 404.
        c.expect(HttpStatusCode.NoContent, HttpMethod.Put, path, """{"categories":["production","development"]}""")
        c.expect(HttpStatusCode.BadRequest, HttpMethod.Put, path, """{"categories":["prod"]}""")
        c.expect(HttpStatusCode.NotFound, HttpMethod.Put, "/v1/projects/grants/machines/${UUID.randomUUID()}/categories", """{"categories":[]}""")
        c.expect(HttpStatusCode.NotFound, HttpMethod.Put, "/v1/projects/nope/machines/$id/categories", """{"categories":[]}""")

        val machine = c.ok("/v1/projects/grants/machines")["machines"]!!.jsonArray.single().jsonObject
        assertEquals("ci-runner", machine.str("name"))
        // The categories come back as development before production, the reverse of the order they
        // were sent in.
        assertEquals(listOf("development", "production"), machine["categories"]!!.jsonArray.map { it.jsonPrimitive.content })
        // The prod environment counts the machine because it falls under the production category
        // granted above.
        assertEquals("1", c.ok("/v1/projects/grants/environments")["environments"]!!.jsonArray.first { it.str("slug") == "prod" }.str("machineCount"))
        assertEquals(Triple("owner", "ci-runner", ip), c.rows("machine.access.change").single())
    }

    @Test
    fun `rotating the master key keeps every secret, the backup passphrase and the GeoIP licence readable`() = burrow.test { c ->
        burrow.services.backupPolicyProvider.storePassphrase("backup phrase", 1L)
        burrow.services.geoipLicenceStore.storeLicenceKey("acct-1", "licence-key")
        c.project("rot")
        val env = "/v1/projects/rot/environments/prod/secrets"
        c.expect(HttpStatusCode.Created, HttpMethod.Post, env, """{"name":"TOKEN","value":"one"}""")
        // Two versions of TOKEN and a structured field, so an old version and a field value must
        // also survive the rotation.
        c.expect(HttpStatusCode.Created, HttpMethod.Post, env, """{"name":"TOKEN","value":"two"}""")
        c.expect(HttpStatusCode.Created, HttpMethod.Post, "$env/structured", """{"name":"DB","fields":[{"name":"pass","type":"string","value":"s3cret"}]}""")

        val before = c.ok("/v1/encryption")
        // A key managed by the app reports itself as rotatable.
        assertEquals(listOf("managed", "true"), listOf(before.str("source"), before.str("rotatable")))
        val rotated = c.expect(HttpStatusCode.OK, HttpMethod.Post, "/v1/encryption/rotate")!!.jsonObject
        // Rotation raises keyVersion by exactly one and changes the fingerprint, and a later read
        // reports the new version.
        assertEquals(before["keyVersion"]!!.jsonPrimitive.int + 1, rotated["keyVersion"]!!.jsonPrimitive.int)
        assertNotEquals(before.str("fingerprint"), rotated.str("fingerprint"))
        assertEquals(rotated.str("keyVersion"), c.ok("/v1/encryption").str("keyVersion"))

        // The keyring now holds only the new key, so these open only if every value was re-wrapped.
        assertEquals("two", c.value("$env/TOKEN"))
        assertEquals("one", c.value("$env/TOKEN/versions/1"))
        assertEquals("s3cret", c.value("$env/DB?field=pass"))
        assertEquals("backup phrase", burrow.services.backupPolicyProvider.readPassphrase())
        assertEquals(GeoipCredentials("acct-1", "licence-key"), burrow.services.geoipLicenceStore.loadLicenceKey())
        // Opened fresh from the config directory with no key passed in, the keyring has no entry
        // under the old version number, so the reads above went through the new key.
        assertNull(MasterKeyRing.open(null, burrow.config.dir).findKey(before["keyVersion"]!!.jsonPrimitive.int))
        // first() picks the newest row, the rotation just made.
        assertEquals(Triple("owner", "master-key", ip), c.rows("encryption.rotate").first())
    }
}

/** A burrow whose master key comes from BURROW_MASTER_KEY (its own class: one test burrow at a time). */
class EnvironmentKeyTest {
    /**
     * Base64 of 32 bytes passed in BURROW_MASTER_KEY. The encryption endpoint then reports source
     * environment, rotation answers 409, and use closes the burrow when the block ends.
     */
    @Test
    fun `a master key from the environment can't be rotated in-app`() =
        TestBurrow("envkey", env = mapOf("BURROW_MASTER_KEY" to java.util.Base64.getEncoder().encodeToString(ByteArray(32) { 7 }))).use { b ->
            b.test { c ->
                assertEquals("environment", Json.parseToJsonElement(c.get("/v1/encryption").bodyAsText()).jsonObject["source"]!!.jsonPrimitive.content)
                assertEquals(HttpStatusCode.Conflict, c.post("/v1/encryption/rotate").status)
            }
        }
}
