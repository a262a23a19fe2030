package com.brinoza.burrow.secrets.http

import kotlinx.serialization.Serializable

// Write-side. A request DTO carrying a secret value.
@Serializable internal data class SetFieldRequest(val value: String)
