package com.brinoza.burrow.update

/**
 * Caches the newest signed release that is newer than the running one, for the console's
 * `update.available` event. [refresh] asks the release server through [UpdateInstaller.findNewerVersion];
 * [latestVersion] answers from the cache.
 */
class UpdateChecker(private val installer: UpdateInstaller) {
    @Volatile
    private var latest: String? = null

    /** Asks again and caches the answer: the newer version, or null when there is none. */
    fun refresh(): String? = installer.findNewerVersion().also { latest = it }

    /** The version the last [refresh] found, or null before the first one or when none is newer. */
    fun latestVersion(): String? = latest
}
