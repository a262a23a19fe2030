/*
 * Serializable wrapper that puts EnvironmentView items under a single "environments" property.
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable
data class EnvironmentListView(
    val environments: List<EnvironmentView>,
)
