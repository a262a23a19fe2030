/*
 * Serializable record pairing a name with a fromVersion and a newVersion number.
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable
data class RevertView(
    val name: String,
    val fromVersion: Int,
    val newVersion: Int,
)
