/*
 * Pairs an account id with a disabled flag as a kotlinx-serializable value.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowMemberDisable(
    val accountId: String,
    val disabled: Boolean,
)
