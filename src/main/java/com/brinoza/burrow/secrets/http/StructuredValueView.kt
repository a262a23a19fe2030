/*
 * Holds a name with its list of field views, serializable through kotlinx.serialization.
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable
data class StructuredValueView(
    val name: String,
    val fields: List<FieldValueView>,
)
