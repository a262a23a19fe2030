package com.brinoza.security.verify

/**
 * Replay record for [RequestVerifier.verify]: [tryRecord] returns false when [nonce] was already seen.
 */
fun interface ReplayGuard {
    fun tryRecord(nonce: String, now: Long): Boolean
}
