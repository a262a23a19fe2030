/*
 * Holds an access token's decoded fields; a null sessionId means none.
 */
package com.brinoza.security.token

data class AccessTokenClaims(
    val userId: String,
    val securityVersion: Int,
    val expiresAt: Long,
    val sessionId: String? = null,
)
