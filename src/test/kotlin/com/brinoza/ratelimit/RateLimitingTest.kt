/*
 * Exercises the rate limiting in Ktor test applications and on the limiter classes directly. Each
 * HTTP test goes through burrowApp, which installs the auth policies with the client key fixed to
 * one address, and each test uses its own address. Lockouts are read from and written to
 * RateLimitLockoutsTable in a database that is created once for the class and dropped after it.
 */
package com.brinoza.ratelimit

import com.brinoza.burrow.TestDatabase
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class RateLimitingTest {

    companion object {
        /**
         * The millisecond suffix gives each run its own database name.
         */
        private val dbName = "burrow_test_ratelimit_${System.currentTimeMillis()}"

        @JvmStatic
        @BeforeAll
        fun createDatabase() {
            TestDatabase.create(dbName)
        }

        @JvmStatic
        @AfterAll
        fun dropDatabase() {
            TestDatabase.drop(dbName)
        }
    }

    /** The Burrow set-up: JSON negotiation, then the auth policies keyed on a fixed client address. */
    private fun burrowApp(ip: String?, development: Boolean = false, block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
            // ipKey gives the policies the address passed to burrowApp instead of one taken from
            // the request.
            RateLimitInstaller.install(
                this,
                development = development,
                policies = RateLimitPolicies.burrowAuthPolicies(),
                includeRateLimitByIpUser = false,
                ipKey = { ip },
            )
            routing {
                get("/auth/me") { call.respondText("me") }
                get("/claim/status") { call.respondText("status") }
                get("/ip") { call.respondText(RateLimitKeys.resolveClientIp(call)) }
            }
        }
        block()
    }

    /**
     * Gives null when the key has no row. Kotlin's singleOrNull also gives null if several rows
     * match.
     */
    private fun lockoutRow(key: String): ResultRow? = transaction {
        RateLimitLockoutsTable.selectAll().where { RateLimitLockoutsTable.key eq key }.singleOrNull()
    }

    @Test
    fun `auth burst, then 429, delays from the 10th violation and a lockout saved at the 20th`() = burrowApp("203.0.113.7") {
        // fastPolicy: 1 s interval with 15 s tolerance gives a burst of 16.
        repeat(16) { assertEquals(HttpStatusCode.OK, client.get("/auth/me").status, "burst request ${it + 1}") }
        // The 17th request is the first violation.
        val rejected = client.get("/auth/me")
        assertEquals(HttpStatusCode.TooManyRequests, rejected.status)
        assertNotNull(rejected.headers[HttpHeaders.RetryAfter])

        // Violations 2..9 answer at once.
        var violations = 1
        // The short-circuit sends no more requests once violations reaches 9, so the timed batch
        // below starts at the 10th violation. The 20 attempts leave room for requests that are not
        // rejected.
        repeat(20) { if (violations < 9 && client.get("/auth/me").status == HttpStatusCode.TooManyRequests) violations++ }
        assertEquals(9, violations)

        // Violations 10..18 each wait 1 s before their 429; sent together they take about 1 s.
        val started = System.currentTimeMillis()
        coroutineScope { List(9) { async { client.get("/auth/me") } }.awaitAll() }
        assertTrue(System.currentTimeMillis() - started >= 1000, "no escalation delay")

        // The lockout row's key is the policy prefix followed by the client address.
        val key = "burrow_auth_ip:203.0.113.7"
        var attempts = 0
        // The post-increment caps this at 20 extra requests, since the loop runs while attempts is
        // 0 to 19. With 18 violations already counted, the lockout should appear after about two
        // more.
        while (lockoutRow(key) == null && attempts++ < 20) client.get("/auth/me")
        val row = assertNotNull(lockoutRow(key), "no lockout saved in rate_limit_lockouts")
        // The saved lockout must have more than 14 minutes left.
        assertTrue(row[RateLimitLockoutsTable.expiresAt] > Instant.now().plusSeconds(14 * 60))

        val locked = client.get("/auth/me")
        assertEquals(HttpStatusCode.TooManyRequests, locked.status)
        // Retry-After is a count of seconds, and a value above 800 (over 13 minutes) shows that
        // the lockout sets it, not the 1 s interval.
        assertTrue(locked.headers[HttpHeaders.RetryAfter]!!.toLong() > 800)
    }

    @Test
    fun `a lockout saved in rate_limit_lockouts blocks auth but not the separate claim policy`() = burrowApp("203.0.113.8") {
        // The app is started explicitly, so its set-up has run before the transaction below writes
        // the row.
        startApplication()
        // As left by an earlier run: only the table knows this lockout.
        transaction {
            RateLimitLockoutsTable.insert {
                it[key] = "burrow_auth_ip:203.0.113.8"
                it[expiresAt] = Instant.now().plusSeconds(600)
                it[reason] = "earlier run"
            }
        }

        val locked = client.get("/auth/me")
        assertEquals(HttpStatusCode.TooManyRequests, locked.status)
        // The row expires 600 s after the insert, so Retry-After counts down from 600. The range
        // 590..600 allows ten seconds between the insert and the request.
        assertTrue(locked.headers[HttpHeaders.RetryAfter]!!.toLong() in 590..600)
        // claim/status falls under another policy, whose key this row doesn't name, so it still
        // answers 200.
        assertEquals(HttpStatusCode.OK, client.get("/claim/status").status)
    }

    @Test
    fun `behind a trusted proxy the forwarded client address is the key`() = burrowApp(null, development = true) {
        // The leftmost X-Forwarded-For entry, the client, is expected back, not the proxy address
        // after it.
        assertEquals("198.51.100.4", client.get("/ip") { header("X-Forwarded-For", "198.51.100.4, 10.0.0.1") }.bodyAsText())
    }

    @Test
    fun `limiters built from a limit per window refill at that rate and count every token of a request`() {
        // 100 per 1000 ms gives a fill rate of 100.0, so fillRate counts per second. A limit of 10
        // per minute still lets the first request through.
        assertEquals(100.0, TokenBucketRateLimiter.createFromWindow(100, 1000).getState().fillRate)
        assertTrue(TokenBucketRateLimiter.createFromWindow(10, 60_000).tryAcquire() is RateLimitDecision.Allowed)
        // 100 per 60 000 ms is 100 / 60 ≈ 1.67 per second, which lies inside 1.6..1.7.
        assertTrue(GcraLimiter.ofLimitWindow(100, 60_000).getState().fillRate in 1.6..1.7)
        val gcra = GcraLimiter.ofRate(10.0, 5)
        // Six tokens at once are refused by a limiter built with 5 as its second argument.
        assertTrue(gcra.tryAcquire(6) is RateLimitDecision.Rejected)
        // Three tokens fit, but three more right after would make six in all and are refused, so
        // tryAcquire weighs every token of a request.
        assertTrue(gcra.tryAcquire(3) is RateLimitDecision.Allowed)
        assertTrue(gcra.tryAcquire(3) is RateLimitDecision.Rejected)
    }
}
