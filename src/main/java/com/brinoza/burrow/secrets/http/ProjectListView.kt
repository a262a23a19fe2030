/*
 * Serializable wrapper that carries a list of ProjectView entries as one object.
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable
data class ProjectListView(
    val projects: List<ProjectView>
)
