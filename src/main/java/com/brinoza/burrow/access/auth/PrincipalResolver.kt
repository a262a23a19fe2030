/*
 * Turns a bearer token into a MemberPrincipal by loading the burrow identity from AccessStore and
 * handing its slug, handoff secret and the token to the validator. Request-based lookups take the
 * token from the Authorization header, while authenticateToken accepts one directly. Both paths
 * map a successful validation through the same conversion. requireCapability builds on the request
 * lookup: it writes the 401 or 403 response itself and returns null, so a handler should stop
 * whenever it gets null.
 */
package com.brinoza.burrow.access.auth

import com.brinoza.burrow.access.identity.AccessStore
import com.brinoza.burrow.platform.http.ApiError
import com.brinoza.security.gate.BurrowCapability
import com.brinoza.security.gate.BurrowGateValidation
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.*

/**
 * Resolves an inbound Burrow request to a [MemberPrincipal].
 *
 * Every protected call reads `Authorization: Bearer <token>`, which is validated
 * via [BurrowGateClient].
 */
class PrincipalResolver(
    private val identitySource: AccessStore,
    private val validator: BurrowGateClient,
) {

    /** Validates an arbitrary token instead of one taken from the request's Authorization header. */
    fun authenticateToken(token: String): MemberPrincipal? {
        // Without a stored identity there is nothing to validate against, so the token is rejected
        // before the validator is called.
        val identity = identitySource.findIdentity() ?: return null
        val check = validator.validateGate(identity.slug, identity.handoffSecret, token)
        return check?.toPrincipal()
    }

    fun authenticateRequest(call: ApplicationCall): MemberPrincipal? = findPrincipal(call)

    fun findPrincipal(call: ApplicationCall): MemberPrincipal? = validateBearer(call)?.second?.toPrincipal()

    private fun validateBearer(call: ApplicationCall): Pair<String, BurrowGateValidation>? {
        val token = extractBearerToken(call) ?: return null
        val identity = identitySource.findIdentity() ?: return null
        // A null result from the validator counts as rejection, as does a missing token or
        // identity above.
        val check = validator.validateGate(identity.slug, identity.handoffSecret, token) ?: return null
        return token to check
    }

    // Responds 401 / 403 itself and returns null on denial.
    suspend fun requireCapability(call: ApplicationCall, surface: BurrowSurface, verb: Verb): MemberPrincipal? {
        val principal = authenticateRequest(call)
        if (principal == null) {
            // The status is set before respond so the ApiError body goes out as 401.
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ApiError("Unauthenticated"))
            return null
        }

        // For example, a member holding only console read who asks for backup write gets a 403
        // naming the missing capability's wire key.
        if (!principal.hasCapability(surface, verb)) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ApiError("You don't have ${BurrowCapability(surface, verb).wireKey()} in this burrow."))
            return null
        }

        return principal
    }

    // Capability wire names become BurrowCapability values via fromWireNames, roleName maps to
    // role, and the other fields copy across.
    private fun BurrowGateValidation.toPrincipal(): MemberPrincipal = MemberPrincipal(
        accountId = accountId,
        username = username,
        email = email,
        sessionId = sessionId,
        avatar = avatar,
        capabilities = BurrowCapability.fromWireNames(capabilities),
        owner = owner,
        role = roleName,
    )
}
