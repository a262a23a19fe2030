/*
 * Serializable class holding one error message in field error.
 */
package com.brinoza.security

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val error: String)
