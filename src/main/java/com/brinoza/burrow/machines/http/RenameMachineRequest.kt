/*
 * Serializable request body carrying the single new name for a machine.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
data class RenameMachineRequest(
    val name: String,
)
