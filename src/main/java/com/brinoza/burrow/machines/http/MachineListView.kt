/*
 * Serializable wrapper that nests a list of machine views under a single machines key.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
public data class MachineListView(val machines: List<MachineView>)
