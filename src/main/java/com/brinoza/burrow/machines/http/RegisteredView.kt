/*
 * Serializable holder of a machine's id, name, slug and burrow name; expiresAt may be omitted from
 * input and then defaults to null.
 */
package com.brinoza.burrow.machines.http

import kotlinx.serialization.Serializable

@Serializable
data class RegisteredView(
    val machineId: String,
    val name: String,
    val slug: String,
    val burrowName: String,
    val expiresAt: Long? = null,
)
