/*
 * Serializable record that pairs an action code string with a Long count.
 */
package com.brinoza.burrow.audit.http

import kotlinx.serialization.Serializable

@Serializable
internal data class AuditActionView(
    val code: String,
    val count: Long,
)
