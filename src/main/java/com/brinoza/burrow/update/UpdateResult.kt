package com.brinoza.burrow.update

/** Outcome of a newest-release lookup. */
sealed interface UpdateResult {
    /**
     * Only Found carries a release; the installer treats every other outcome as no update.
     */
    data class Found(val release: LatestRelease) : UpdateResult
    data object None : UpdateResult
    data object Unreachable : UpdateResult

    /** The burrow is running on an OS/arch the release manifest doesn't list. */
    data object UnsupportedPlatform : UpdateResult
}
