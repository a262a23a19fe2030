package com.brinoza.burrow.platform.console

import kotlinx.serialization.Serializable

/** An event type, stamped with when it happened. */
@Serializable
data class BurrowEvent(
    val type: String,
    val at: Long,
)
