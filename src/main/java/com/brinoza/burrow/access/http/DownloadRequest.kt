/*
 * A kotlinx.serialization data class holding a DownloadKind value and a name string.
 */
package com.brinoza.burrow.access.http

import com.brinoza.burrow.access.auth.DownloadKind
import kotlinx.serialization.Serializable

@Serializable data class DownloadRequest(val kind: DownloadKind, val name: String)
