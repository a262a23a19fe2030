package com.brinoza.ratelimit

import kotlinx.serialization.Serializable

/**
 * Health state enum for overall system.
 */
@Serializable
enum class HealthState {
    /** All systems operating normally */
    HEALTHY,

    /** Some degradation detected */
    DEGRADED,

    /** System under heavy load or experiencing issues */
    CRITICAL;
}
