/*
 * Serializable status of a service; runningVersion may be null.
 */
package com.brinoza.deploy.wire

import kotlinx.serialization.Serializable

@Serializable
data class DeployStatus(val service: String, val runningVersion: String?)
