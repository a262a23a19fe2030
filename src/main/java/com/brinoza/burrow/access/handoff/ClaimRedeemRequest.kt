package com.brinoza.burrow.access.handoff

import kotlinx.serialization.Serializable

/** Request body that redeems a claim code with its verifier; `device` and `ip` may be null. */
@Serializable internal data class ClaimRedeemRequest(
    val code: String,
    val verifier: String,
    val device: String?,
    val ip: String?,
)
