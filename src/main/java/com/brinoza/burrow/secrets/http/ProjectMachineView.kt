package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

/**
 * A project's view of one of its member machines. Carries no key material.
 */
@Serializable
data class ProjectMachineView(
    val id: String,
    val name: String,
    val fingerprint: String,
    val kind: String,
    val approved: Boolean,
    val categories: List<String>,
)
