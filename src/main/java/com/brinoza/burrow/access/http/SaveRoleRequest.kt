/*
 * Request body for a role; name and capabilities must be present, while id may be omitted.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable
internal data class SaveRoleRequest(
  val id: String? = null,
  val name: String,
  val capabilities: List<String>
)
