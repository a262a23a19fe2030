/*
 * Serializable wrapper that encodes a list of MachineProjectView entries under a "projects" field.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
data class MachineProjectsView(val projects: List<MachineProjectView>)
