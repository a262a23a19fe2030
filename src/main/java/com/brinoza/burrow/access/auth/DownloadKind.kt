/*
 * Ties each download kind to the capability needed: LOG requires console read, BACKUP requires
 * backup write.
 */
package com.brinoza.burrow.access.auth

import com.brinoza.security.gate.BurrowSurface
import com.brinoza.security.gate.Verb
import kotlinx.serialization.Serializable

@Serializable
enum class DownloadKind(val surface: BurrowSurface, val verb: Verb) {
    LOG(BurrowSurface.CONSOLE, Verb.READ),
    BACKUP(BurrowSurface.BACKUP, Verb.WRITE),
}
