/*
 * Backup settings together with the status of the last run, plus limits on interval and retention
 * and a disabled default.
 */
package com.brinoza.burrow.backups.model

data class BackupConfig(
    val enabled: Boolean,
    val intervalMinutes: Int,
    val keep: Int,
    val directory: String?,
    val hasPassphrase: Boolean,
    val passphraseSetAt: Long?,
    val lastRunAt: Long?,
    val lastSuccessAt: Long?,
    val lastError: String?,
) {
    companion object {
        const val MIN_INTERVAL_MINUTES = 15
        /**
         * 7 × 24 × 60 = 10080, the minutes in one week.
         */
        const val WEEK_MINUTES = 10080

        const val MIN_KEEP = 1
        const val MAX_KEEP = 365

        /**
         * 360 lies between 15 and 10080, and 8 lies between 1 and 365.
         */
        val DEFAULT = BackupConfig(
            enabled = false,
            intervalMinutes = 360, // cada 6 horas
            keep = 8,
            directory = null,
            hasPassphrase = false,
            passphraseSetAt = null,
            lastRunAt = null,
            lastSuccessAt = null,
            lastError = null,
        )
    }
}
