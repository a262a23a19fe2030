package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

/**
 * Summary view of a project: the slug, how many environments, secrets and
 * machines it has, who created it, and when.
 */
@Serializable
data class ProjectView(
    val slug: String,
    val environmentCount: Int,
    val secretCount: Int,
    val machineCount: Int,
    val createdBy: String,
    val createdAt: Long,
)
