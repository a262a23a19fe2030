/*
 * Serializable body whose single pending flag is true whenever it is not given.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable
data class ClaimPending(val pending: Boolean = true)
