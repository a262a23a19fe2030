package com.brinoza.burrow.secrets.model

/** Whether a secret holds a single value or a list of structured fields. */
enum class SecretKind {
    SINGLE,
    STRUCTURED;

    val lowerName: String get() = name.lowercase()

    companion object {
        // Null, blank or unrecognised input falls back to SINGLE instead of failing.
        fun parse(value: String?): SecretKind =
            entries.firstOrNull { it.lowerName == value?.trim()?.lowercase() } ?: SINGLE
    }
}
