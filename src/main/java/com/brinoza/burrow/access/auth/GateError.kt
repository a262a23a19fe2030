package com.brinoza.burrow.access.auth

import kotlinx.serialization.Serializable

/** The `{ error }` body carrying the gate's error message. */
@Serializable
internal data class GateError(val error: String)
