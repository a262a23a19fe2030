package com.brinoza.security.gate

import kotlinx.serialization.Serializable

/**
 * The action a capability allows on its [BurrowSurface]. On the wire it is the lower-cased name.
 */
@Serializable
enum class Verb {
    READ,
    WRITE,
    UPDATE,
    DELETE,
}

/** The same enum under the name some callers use. */
typealias CapabilityVerb = Verb
