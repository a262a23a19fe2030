/*
 * Serializable record pairing a secret's name, value and type strings with an integer version.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
data class MachineSecretView(
    val name: String,
    val value: String,
    val type: String,
    val version: Int,
)
