package com.brinoza.security.gate

import kotlinx.serialization.Serializable

/**
 * The area of Burrow a capability applies to. On the wire it is the lower-cased name,
 * e.g. `burrow_config` (see [BurrowCapability.wireKey]).
 */
@Serializable
enum class BurrowSurface {
    AUDIT,
    BACKUP,
    BURROW_CONFIG,
    CONSOLE,
    DISPLAY,
    ENCRYPTION,
    MACHINE,
    MEMBER,
    NETWORK,
    NOTE,
    REMOTE_ACCESS,
    SECRET,
    SECURITY,
    TOKEN,
}

/** The same enum under the name some callers use. */
typealias CapabilitySurface = BurrowSurface
