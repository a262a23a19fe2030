/*
 * Bundles optional search criteria; severity and actorType are plain strings rather than enum
 * values.
 */
package com.brinoza.burrow.audit.events

/**
 * Every field defaults to null or an empty list, so AuditFilter() carries no criteria.
 */
data class AuditFilter(
    val query: String? = null,
    val actor: String? = null,
    val actorType: String? = null,
    val ip: String? = null,
    val severity: String? = null,
    val actions: List<String> = emptyList(),
    val subject: String? = null,
    val targetNames: List<String> = emptyList()
)
