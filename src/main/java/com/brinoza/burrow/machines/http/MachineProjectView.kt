/*
 * Serializable record pairing a project string with its list of category strings.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
public data class MachineProjectView(
    val project: String,
    val categories: List<String>,
)
