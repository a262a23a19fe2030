package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

/**
 * Request body with the role id to delete.
 * [reassignTo] is an optional role id to reassign to; it is left out when null.
 */
@Serializable
data class DeleteRoleRequest(
    val id: String,
    val reassignTo: String? = null,
)
