package com.brinoza.burrow.platform.http

import com.brinoza.burrow.platform.acme.AcmeStatus
import kotlinx.serialization.Serializable

/**
 * Status view of the server's active TLS certificate and reachability settings.
 */
@Serializable
data class NetworkView(
    val tlsEnabled: Boolean,
    val certSource: String,
    val fingerprint: String?,
    val subject: String?,
    val customDomain: String?,
    val localAddress: String?,
    val bindPort: Int,
    val advertisedUrl: String?,
    val restartPending: Boolean,
    val canRestart: Boolean,
    val certMode: String,
    val acmeEmail: String?,
    val acme: AcmeStatus?,
    val httpConfigured: Boolean,
    val enrolledMachines: Int,
)
