package com.brinoza.burrow.access.identity

/**
 * The identity of this burrow at the cloud gate: its slug, the secret presented to
 * the gate alongside it, the owning account and when it was claimed.
 *
 * @property slug        burrow slug, embedded in the published origin.
 * @property handoffSecret shared secret presented to the cloud gate with the slug.
 * @property ownerAccountId the id of the account that owns this burrow.
 * @property claimedAt claim timestamp.
 */
data class BurrowIdentity(
    val slug: String,
    val handoffSecret: String,
    val ownerAccountId: String,
    val claimedAt: Long,
)
