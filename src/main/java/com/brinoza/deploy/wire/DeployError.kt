/*
 * Serializable error payload holding a single error message.
 */
package com.brinoza.deploy.wire

import kotlinx.serialization.Serializable

@Serializable
data class DeployError(val error: String)
