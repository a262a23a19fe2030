/*
 * Holds location and network facts where any of the four values may be missing.
 */
package com.brinoza.burrow.audit.events

data class AuditGeo(
    val country: String?,
    val city: String?,
    val asn: Long?,
    val organisation: String?
)
