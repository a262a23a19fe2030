package com.brinoza.burrow.backups.model

/**
 * The backup settings, the sealed backup passphrase and the status of the last run, as the runner,
 * the scheduler and the routes read and write them. Implemented by BackupConfigStore.
 */
interface BackupPolicyProvider {
    fun loadConfig(): BackupConfig

    /** A blank [directory] is stored as null (the managed directory). Clears the last run error. */
    fun saveConfig(enabled: Boolean, intervalMinutes: Int, keep: Int, directory: String?)

    /** Seals [passphrase] under the current master key. */
    fun storePassphrase(passphrase: String, setAt: Long)

    /** The stored passphrase, or null when none is set or it cannot be opened. */
    fun readPassphrase(): String?

    fun markRunStarted(runAt: Long)

    fun markRunSucceeded(at: Long)

    fun markRunFailed(error: String, at: Long)
}
