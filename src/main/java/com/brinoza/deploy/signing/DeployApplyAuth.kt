/*
 * Pairs a hex-encoded body hash with a version string as one value.
 */
package com.brinoza.deploy.signing

data class DeployApplyAuth(
    val bodyHashHex: String,
    val version: String
)
