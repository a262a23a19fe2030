/*
 * Serializable wrapper that puts its token views under the "tokens" key.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
data class MachineTokenListView(val tokens: List<MachineTokenView>)
