/*
 * Result carrying a value, or denial, refusal with message, or unavailability.
 */
package com.brinoza.burrow.access.auth

sealed interface Outcome<out T> {
    data class Ok<T>(val value: T) : Outcome<T>
    data object Denied : Outcome<Nothing>
    data class Refused(val message: String) : Outcome<Nothing>
    data object Unavailable : Outcome<Nothing>
}
