package com.brinoza.burrow.access.handoff

import kotlinx.serialization.Serializable

/** Request body that starts a claim with the given challenge. */
@Serializable internal data class BeginClaimRequest(val challenge: String)
