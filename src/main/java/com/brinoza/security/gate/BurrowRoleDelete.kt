/*
 * Serializable record of an id and an optional reassignTo value, which defaults to null when
 * absent from the input.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowRoleDelete(
    val id: String,
    val reassignTo: String? = null,
)
