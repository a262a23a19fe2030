package com.brinoza.burrow.platform.console

import kotlinx.serialization.Serializable

/** A single log record. */
@Serializable
data class ConsoleLine(
    val seq: Long,
    val ts: Long,
    val level: String,
    val logger: String,
    val message: String,
)
