/*
 * Serializable record carrying one field's name, value and type, all as plain strings.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
public data class MachineFieldView(
    val name: String,
    val value: String,
    val type: String,
)
