package com.brinoza.burrow.secrets.model

/** A lifecycle stage, used as the category of an [Environment]. */
enum class Stage {
    DEVELOPMENT,
    STAGING,
    PRODUCTION;

    val lowerName: String get() = name.lowercase()

    /** Short label for the stage. */
    val label: String
        get() = when (this) {
            DEVELOPMENT -> "dev"
            STAGING -> "staging"
            PRODUCTION -> "prod"
        }

    companion object {
        /**
         * Matches the trimmed enum name case-insensitively, not the label, so "prod" returns null;
         * unknown input also returns null.
         */
        fun parse(value: String): Stage? =
            entries.firstOrNull { it.lowerName == value.trim().lowercase() }
    }
}
