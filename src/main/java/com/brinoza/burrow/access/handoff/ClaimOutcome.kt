package com.brinoza.burrow.access.handoff

/**
 * The state of a claim at the gate when it is collected.
 */
sealed interface ClaimOutcome {
    /** Approved; the burrow's identity and the owner's session. */
    data class Collected(val identity: ClaimedBurrow) : ClaimOutcome

    /** Not approved yet, or the gate could not be asked; collect again later. */
    data object Pending : ClaimOutcome

    /** The gate refused the claim: unknown, expired or a verifier that doesn't match. */
    data object Failed : ClaimOutcome
}
