package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

/**
 * Payload for setting a secret.
 *
 * [type] defaults to `"string"` and [create] to `false`; either is left out of the
 * encoded form while it holds its default.
 */
@Serializable
internal data class SetSecretRequest(
  val name: String,
  val value: String,
  val type: String = "string",
  val create: Boolean = false,
)
