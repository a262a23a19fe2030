package com.brinoza.security

/**
 * Thrown while a request body is read once more than [limit] bytes have arrived.
 */
class BodyTooLargeException(val limit: Long) : RuntimeException("Request body exceeds $limit bytes")
