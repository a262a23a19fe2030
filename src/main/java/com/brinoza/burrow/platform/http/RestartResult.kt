/*
 * Serializable reply whose single flag reports whether a restart is underway.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

@Serializable
data class RestartResult(val restarting: Boolean)
