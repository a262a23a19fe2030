/*
 * Carries only a required project name, which kotlinx decoding needs present in the input.
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateProjectRequest(val name: String)
