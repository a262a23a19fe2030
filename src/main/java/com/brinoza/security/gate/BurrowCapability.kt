package com.brinoza.security.gate

import kotlinx.serialization.Serializable

@Serializable
/**
 * Capability made of a surface and a verb.
 *
 * On the wire, capabilities are flat strings of the form `{surface}.{verb}`, both parts
 * being the lower-cased enum names.
 */
data class BurrowCapability(val surface: BurrowSurface, val verb: Verb) {
    /** Wire identifier `{surface}.{verb}` in lower case. */
    fun wireKey(): String {
        // lowercase() ignores the default locale, so keys are the same on every device.
        val s = surface.name.lowercase()
        val v = verb.name.lowercase()
        // A surface named AB with verb CD yields "ab.cd"; fromWire matches only this exact form.
        return "$s.$v"
    }

    companion object {
        /** All defined capabilities in `(surface, verb)` order. */
        val ALL: List<BurrowCapability> = BurrowSurface.entries.flatMap { s ->
            Verb.entries.map { v -> BurrowCapability(s, v) }
        }

        /**
         * Built once from ALL; fromWire lowercases its input to match these keys. If two pairs
         * gave one key, the later pair would win.
         */
        private val BY_WIRE: Map<String, BurrowCapability> = ALL.associateBy { it.wireKey() }

        /** Decode a flat `{surface}.{verb}` string (trimmed, case-insensitive) back to a
         * [BurrowCapability], or `null` if it does not match a known cap. */
        fun fromWire(value: String): BurrowCapability? = BY_WIRE[value.trim().lowercase()]

        /** Parse a list of wire-format capability names. Unrecognized entries are dropped. */
        fun fromWireNames(names: Iterable<String>): Set<BurrowCapability> =
            names.mapNotNull { fromWire(it) }.toSet()
    }
}
