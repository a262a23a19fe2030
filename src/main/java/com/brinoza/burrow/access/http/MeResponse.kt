/*
 * Serializable account summary with its burrow, capability strings and owner flag; decoding
 * accepts a missing role field, which then stays null.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
  val accountId: String,
  val username: String,
  val email: String,
  val avatar: String,
  val burrow: BurrowInfo,
  val capabilities: List<String>,
  val owner: Boolean,
  val role: String? = null,
)
