package com.brinoza.deploy.receiver

/**
 * Configuration for a [DeployReceiver], scoped to the one service this receiver fronts.
 */
data class DeployReceiverConfig(
    /** Service name; ties the token to this one service. */
    val service: String,
    /** Shared deploy-HMAC secret. */
    val hmacSecret: String,
    /** Absolute path of the running jar to replace. */
    val runningJarPath: String,
    /** Directory for the version file + deploy-nonce store. */
    val dataDir: String,
    /** Main class expected in the replacement jar. */
    val expectedMainClass: String,
    /** Max accepted replacement-jar size in bytes. */
    val maxJarBytes: Long = 200L * 1024 * 1024,
)
