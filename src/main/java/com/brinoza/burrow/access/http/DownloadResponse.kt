/*
 * A kotlinx.serialization data class whose only field is a url string.
 */
package com.brinoza.burrow.access.http

import kotlinx.serialization.Serializable

@Serializable data class DownloadResponse(val url: String)
