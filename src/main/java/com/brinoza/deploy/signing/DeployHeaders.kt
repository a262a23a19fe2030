/*
 * Names the request headers for timestamp, nonce, signature, body SHA-256 and version used in
 * deploy request authentication.
 */
package com.brinoza.deploy.signing

/**
 * Deploy API 鉴权 Header 常量。
 */
object DeployHeaders {
    const val TIMESTAMP_HEADER = "X-Ratel-Deploy-Timestamp"
    const val NONCE_HEADER = "X-Ratel-Deploy-Nonce"
    const val SIGNATURE_HEADER = "X-Ratel-Deploy-Signature"
    const val BODY_SHA256_HEADER = "X-Ratel-Deploy-Body-Sha256"
    const val VERSION_HEADER = "X-Ratel-Deploy-Version"
}
