/*
 * Serializable holder for ProjectMachineView entries alongside a separately supplied total count.
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

/**
 * Nothing ties total to machines.size; callers set each independently.
 */
@Serializable
data class ProjectMachineListView(
    val machines: List<ProjectMachineView>,
    val total: Int
)
