package com.brinoza.burrow.access.auth

import kotlinx.serialization.Serializable

/** One avatar lookup sent to the gate.
 *
 * @property id the key naming the avatar to return. */
@Serializable
internal data class AvatarBytesRequest(val id: String)
