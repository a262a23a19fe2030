/*
 * Serializable named field value; when decoding omits the type, it defaults to "string".
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable
data class StructuredFieldInput(val name: String, val type: String = "string", val value: String)
