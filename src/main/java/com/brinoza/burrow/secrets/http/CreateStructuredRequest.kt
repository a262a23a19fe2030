/*
 * Carries a name plus an ordered list of StructuredFieldInput, which must itself be serializable.
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateStructuredRequest(
    val name: String,
    val fields: List<StructuredFieldInput>
)
