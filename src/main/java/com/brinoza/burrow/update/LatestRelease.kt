package com.brinoza.burrow.update

import com.brinoza.deploy.platform.Platform
import kotlinx.serialization.Serializable

/**
 * Latest release of a service.
 *
 * @property service the name of the service.
 * @property version the version of the release.
 * @property checksum the checksum of the artifact.
 * @property size the size of the artifact.
 * @property signature an optional signature.
 * @property releaseNotes optional release notes.
 * @property platform the platform the release applies to.
 */
@Serializable
data class LatestRelease(
    val service: String,
    val version: String,
    val checksum: String,
    val size: Long,
    val signature: String? = null,
    val releaseNotes: String? = null,
    val platform: String = Platform.ANY.label,
)
