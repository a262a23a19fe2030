package com.brinoza.burrow.machines.auth

/**
 * The kind of machine authenticating a request, derived from the `Ratel-Client`
 * header.
 */
enum class MachineKind {
    /** A command-line client. */
    CLI,

    /** A library/SDK consumer. */
    SDK,

    /** An HTTP caller; also the kind of any unrecognised client. */
    HTTP;

    /** The lower-case form of this kind's name. */
    val wireName: String get() = name.lowercase()

    companion object {
        /**
         * Parses the `Ratel-Client` header. A missing or unrecognised value is
         * treated as [HTTP].
         */
        fun parse(raw: String?): MachineKind {
            // Null, empty and whitespace-only values all normalise to "" and parse as HTTP.
            val normalised = raw?.trim()?.lowercase().orEmpty()
            return when {
                normalised.isEmpty() -> HTTP
                // Matching is by substring and CLI is tested first, so a value containing both,
                // such as "cli-sdk", parses as CLI.
                normalised.contains("cli") -> CLI
                normalised.contains("sdk") -> SDK
                else -> HTTP
            }
        }
    }
}
