package com.brinoza.deploy.manifest

/**
 * Fields must not contain newlines, or the field boundaries shift.
 */
object ManifestEncoder {
    // Four newline-separated fields, encoded as UTF-8.
    fun encode(service: String, version: String, sha256Hex: String, builtAtMillis: Long): ByteArray =
        "$service\n$version\n$sha256Hex\n$builtAtMillis".encodeToByteArray()
}
