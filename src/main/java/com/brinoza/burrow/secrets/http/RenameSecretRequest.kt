/*
 * Carries one name string, serialized by kotlinx with the JSON key "name".
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable data class RenameSecretRequest(val name: String)
