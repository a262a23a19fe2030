package com.brinoza.burrow.access.auth

import com.brinoza.security.gate.BurrowUsernameError

/**
 * The gate's answer to a username change: the name now held, or the field refusal.
 */
sealed interface UsernameResult {
    data class Renamed(val username: String) : UsernameResult
    data class Refused(val error: BurrowUsernameError) : UsernameResult
}
