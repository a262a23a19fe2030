/*
 * Serializable value that pairs a name with its list of field strings.
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable
data class CreatedStructuredView(
    val name: String,
    val fields: List<String>,
)
