/*
 * Serializable record pairing a secret's name and type with its integer version.
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable
data class SetSecretView(val name: String, val type: String, val version: Int)
