package com.brinoza.security.gate

import kotlinx.serialization.Serializable

/**
 * Validated Burrow session payload.
 *
 * @property sessionId Burrow session token
 * @property accountId Account id for the authenticated user
 * @property username Name from the Burrow account
 * @property email Email of the account
 * @property avatar Profile image, empty when absent
 * @property sessionExpiresAt When the Burrow session expires; 0 when unset
 * @property capabilities Operation names granted to the session; empty when none were sent
 * @property owner Whether the account is an owner
 * @property roleName Resolved Burrow role; null when unset
 */
@Serializable
data class BurrowGateValidation(
    val sessionId: String,
    val accountId: String,
    val username: String,
    val email: String,
    val avatar: String = "",
    val sessionExpiresAt: Long = 0L,
    val capabilities: List<String> = emptyList(),
    val owner: Boolean = false,
    val roleName: String? = null
)
