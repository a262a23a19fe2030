/*
 * Pairs a nullable origin string with a nullable reason string.
 */
package com.brinoza.burrow.machines.http

data class RemoteOrigin(
    val origin: String?,
    val reason: String?,
)
