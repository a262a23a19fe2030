/*
 * Holds a single name string, serialized by kotlinx under the key "name".
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable data class RenameRequest(val name: String)
