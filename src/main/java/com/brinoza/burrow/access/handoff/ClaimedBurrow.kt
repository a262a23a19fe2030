package com.brinoza.burrow.access.handoff

import kotlinx.serialization.Serializable

/**
 * What the gate hands back once a claim is approved: the burrow's slug and handoff secret, the
 * owner's account, and a session token for that owner.
 */
@Serializable
data class ClaimedBurrow(
    val slug: String,
    val handoffSecret: String,
    val accountId: String,
    val username: String,
    val sessionToken: String,
)
