/*
 * Pairs an action code string with a Long count as an immutable value.
 */
package com.brinoza.burrow.audit.events

data class AuditActionRef(
    val code: String,
    val count: Long,
)
