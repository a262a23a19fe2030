/*
 * Public serializable record that gives an actor's name and type as strings.
 */
package com.brinoza.burrow.audit.http

import kotlinx.serialization.Serializable

@Serializable
data class AuditActorView(
    val name: String,
    val type: String,
)
