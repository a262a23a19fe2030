package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

/** Payload for setting a machine's categories. */
@Serializable
internal data class SetMachineCategoriesRequest(val categories: List<String>)
