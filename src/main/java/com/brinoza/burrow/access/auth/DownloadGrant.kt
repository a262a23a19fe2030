/*
 * Holds a download's kind, name, bearer, session and expiry as one value.
 */
package com.brinoza.burrow.access.auth

data class DownloadGrant(
    val kind: DownloadKind,
    val name: String,
    val bearer: String,
    val sessionId: String,
    val expiresAt: Long,
)
