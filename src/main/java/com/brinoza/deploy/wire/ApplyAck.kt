/*
 * Serializable acknowledgement carrying a message and the version concerned.
 */
package com.brinoza.deploy.wire

import kotlinx.serialization.Serializable

@Serializable
data class ApplyAck(
    val message: String,
    val version: String,
)
