/*
 * Wraps a list of PendingTokenView entries in one serializable object.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
data class PendingTokenListView(val tokens: List<PendingTokenView>)
