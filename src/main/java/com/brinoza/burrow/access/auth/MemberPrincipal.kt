/*
 * Models an authenticated member with capabilities, owner flag and optional role; capabilities
 * default to empty, so such a principal passes no check.
 */
package com.brinoza.burrow.access.auth

import com.brinoza.security.gate.BurrowCapability
import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb

data class MemberPrincipal(
    val accountId: String,
    val username: String,
    val email: String,
    val sessionId: String,
    val avatar: String,
    val capabilities: Set<BurrowCapability> = emptySet(),
    val owner: Boolean = false,
    val role: String? = null,
) {
    /**
     * Membership relies on BurrowCapability's equals and hashCode matching a built pair.
     */
    fun hasCapability(surface: BurrowSurface, verb: Verb): Boolean =
        BurrowCapability(surface, verb) in capabilities
}
