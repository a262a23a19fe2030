package com.brinoza.burrow.platform.http

/**
 * Holds a client's id, an optional name and an addedAt value.
 */
class ClientInfo(val addedAt: Long, val id: String, val name: String? = null)
