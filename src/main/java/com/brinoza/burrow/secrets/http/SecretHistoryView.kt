/*
 * Serializable record holding a name, type, createdBy, a createdAt number and a list of
 * SecretVersionView entries.
 */
package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

@Serializable
data class SecretHistoryView(
    val name: String,
    val type: String,
    val createdBy: String,
    val createdAt: Long,
    val versions: List<SecretVersionView>,
)
