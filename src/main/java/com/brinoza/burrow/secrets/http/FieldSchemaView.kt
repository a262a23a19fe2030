/*
 * Serializable pair of a field's name and type, both plain strings.
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable
data class FieldSchemaView(val name: String, val type: String)
