/*
 * Pairs a field name with its ValueFormat. Unlike the request classes, it has no @Serializable
 * annotation.
 */
package com.brinoza.burrow.secrets.model

data class StructuredField(val name: String, val type: ValueFormat)
