/*
 * Request body naming a member by account id or email; each defaults to null when omitted.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable
internal data class RemoveMemberRequest(
  val accountId: String? = null,
  val email: String? = null
)
