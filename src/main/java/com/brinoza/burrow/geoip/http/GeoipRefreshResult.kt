/*
 * Serializable result pairing a Boolean success flag with a message string for
 * kotlinx.serialization.
 */
package com.brinoza.burrow.geoip.http

import kotlinx.serialization.Serializable

@Serializable
public data class GeoipRefreshResult(
  val ok: Boolean,
  val message: String
)
