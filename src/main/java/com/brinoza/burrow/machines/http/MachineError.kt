/*
 * Defines a kotlinx-serializable body that carries one required error string.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
data class MachineError(val error: String)
