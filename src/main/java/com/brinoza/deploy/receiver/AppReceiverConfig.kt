/*
 * Receiver settings: HMAC secret, app targets, data directory, and a 256 MiB bundle cap.
 */
package com.brinoza.deploy.receiver

data class AppReceiverConfig(
    val hmacSecret: String,
    val apps: List<AppTarget>,
    val dataDir: String,
    val maxBundleBytes: Long = 268_435_456L,
)
