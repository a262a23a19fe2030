/*
 * Wraps a list of session views in one serializable object with a single `sessions` field.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowSessionList(val sessions: List<BurrowSessionView>)
