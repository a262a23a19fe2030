package com.brinoza.burrow.audit.http

import kotlinx.serialization.Serializable

/** Wire shape for geo data. All fields are nullable. */
@Serializable
public data class AuditGeoView(
    val country: String?,
    val city: String?,
    val asn: Long?,
    val organisation: String?,
)
