package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one changes the wire format.
 */
@Serializable
data class FieldValueView(
    // The name of the field
    val name: String,
    // The value of the field
    val value: String,
    // The type of the field
    val type: String
)
