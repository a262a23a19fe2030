package com.brinoza.burrow.secrets.model

import java.util.UUID

/** An environment within a project, optionally nested under a parent environment. */
data class Environment(
    val id: UUID,
    val projectId: UUID,
    val parentId: UUID?,
    val name: String,
    val slug: String,
    val isDefault: Boolean,
    val category: Stage,
    val createdBy: String,
    val createdById: String?,
    val createdAt: Long,
)
