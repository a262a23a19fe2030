package com.brinoza.burrow.access.identity

/**
 * Where this burrow's one [BurrowIdentity] is kept once it has been claimed.
 */
interface AccessStore {
    /** The stored identity, or null while the burrow is unclaimed. */
    fun findIdentity(): BurrowIdentity?

    /** Stores [identity] when none is stored yet; false when the burrow was already claimed. */
    fun claim(identity: BurrowIdentity): Boolean
}
