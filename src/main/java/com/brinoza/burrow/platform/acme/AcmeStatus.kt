package com.brinoza.burrow.platform.acme

import kotlinx.serialization.Serializable

/**
 * Public view of the certificate issuer's state. [state] is one of
 * `idle | issuing | ready | failed`.
 */
@Serializable
data class AcmeStatus(
  val state: String,
  val message: String? = null,
  /** Expiry of the issued certificate, epoch millis; set when [state] is `ready`. */
  val expiresAt: Long? = null,
)
