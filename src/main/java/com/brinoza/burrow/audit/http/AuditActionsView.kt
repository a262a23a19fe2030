/*
 * Serializable wrapper that holds a list of action code and count records.
 */
package com.brinoza.burrow.audit.http

import kotlinx.serialization.Serializable

@Serializable
internal data class AuditActionsView(
    val actions: List<AuditActionView>,
)
