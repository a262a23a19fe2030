/*
 * Serializable holder for one Boolean, encoded by kotlinx.serialization, e.g. {"enabled": true} in
 * JSON.
 */
package com.brinoza.burrow.geoip.http

import kotlinx.serialization.Serializable

@Serializable
public data class GeoipEnabledRequest(
  val enabled: Boolean
)
