package com.brinoza.burrow.platform.http

import kotlinx.serialization.Serializable

/**
 * A PKCS12 file as Base64 with the password that opens it.
 */
@Serializable
data class UploadCertificateRequest(val pkcs12Base64: String, val password: String)
