/*
 * Serializable request body naming the email to invite and the role id to grant.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable
data class InviteMemberRequest(
  val email: String,
  val roleId: String,
)
