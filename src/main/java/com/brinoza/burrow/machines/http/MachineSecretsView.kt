/*
 * Serializable wrapper that holds a plain list of strings under a "secrets" field.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
data class MachineSecretsView(val secrets: List<String>)
