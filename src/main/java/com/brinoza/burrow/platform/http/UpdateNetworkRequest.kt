/*
 * Serializable holder whose custom domain may be omitted from input and then decodes as null.
 */
package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

@Serializable
data class UpdateNetworkRequest(val customDomain: String? = null)
