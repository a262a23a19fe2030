/*
 * Wraps a list of BurrowMemberView entries under one serializable members field.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowMemberList(
    val members: List<BurrowMemberView>,
)
