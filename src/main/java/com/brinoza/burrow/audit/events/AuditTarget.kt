/*
 * Identifies a target by type and name, with id optional and defaulting to null.
 */
package com.brinoza.burrow.audit.events

/**
 * Because id sits between two required fields, leaving it out means passing name by name.
 */
data class AuditTarget(
    val type: String,
    val id: String? = null,
    val name: String
)
