/*
 * Serializable record of one environment: slug, name, default flag, nullable parent, category, and
 * secret and machine counts.
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable
data class EnvironmentView(
    val slug: String,
    val name: String,
    val isDefault: Boolean,
    val parent: String?,
    val category: String,
    val secretCount: Int,
    val machineCount: Int,
)
