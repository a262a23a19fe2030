package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

/** Field metadata. */
@Serializable
internal data class SetFieldView(
  val name: String,
  val field: String,
  val version: Int,
)
