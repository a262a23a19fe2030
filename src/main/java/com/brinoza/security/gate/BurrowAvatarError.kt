/*
 * Serializable error body with a single message field, visible only inside this module.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
internal data class BurrowAvatarError(val message: String)
