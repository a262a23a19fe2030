package com.brinoza.deploy.receiver

/**
 * Configuration for a static-site receiver.
 */
data class SiteReceiverConfig(
    val hmacSecret: String,
    /** The sites this receiver may deploy. */
    val sites: List<SiteTarget>,
    /** Base data directory. */
    val dataDir: String,
    /** Maximum bundle size in bytes. */
    val maxBundleBytes: Long = 100L * 1024 * 1024,
)
