/*
 * Serializable holder for one required enabled flag, with no default, so decoding fails when it is
 * absent.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

@Serializable
data class UpdateRelayRequest(val enabled: Boolean)
