/*
 * Wraps a list of id strings in one serializable value; the ids field is required.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
data class BurrowAccountResolveRequest(val ids: List<String>)
