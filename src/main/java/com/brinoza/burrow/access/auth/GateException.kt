package com.brinoza.burrow.access.auth

/**
 * Unchecked exception carrying a gate failure [message].
 */
class GateException(message: String) : RuntimeException(message)
