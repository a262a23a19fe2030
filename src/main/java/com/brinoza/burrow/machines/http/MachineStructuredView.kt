/*
 * Serializable data holding a name plus an ordered list of field views.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
data class MachineStructuredView(
    val name: String,
    val fields: List<MachineFieldView>
)
