/*
 * Serializable result with a single avatar string, visible only inside this module.
 */
package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
internal data class BurrowAvatarResult(val avatar: String)
