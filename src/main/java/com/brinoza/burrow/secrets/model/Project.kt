/*
 * Holds a project's identifier, slug and creation details as immutable data.
 */
package com.brinoza.burrow.secrets.model

import java.util.UUID

data class Project(
    val id: UUID,
    val slug: String,
    val createdBy: String,
    val createdById: String?,
    val createdAt: Long,
)
