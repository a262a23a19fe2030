package com.brinoza.burrow.audit.http

import kotlinx.serialization.Serializable

/**
 * Wire shape holding a list of audit actors under the `actors` key.
 */
@Serializable
data class AuditActorsView(
    val actors: List<AuditActorView>,
)
