/*
 * Serializable pairing of a name with its list of FieldSchemaView entries.
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable
data class StructuredFieldsView(val name: String, val fields: List<FieldSchemaView>)
