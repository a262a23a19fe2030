package com.brinoza.burrow.update

object VersionComparator {
    /**
     * True when [candidate] is strictly newer than [current]. Both are release numbers of the form
     * MAJOR.MINOR.PATCH, optionally with a pre-release suffix like `-beta.1`.
     *
     * Ranks MAJOR.MINOR.PATCH numerically; at a tie, a plain release outranks a pre-release of
     * the same version (2.1.0 > 2.1.0-beta.2). A malformed version ranks as not-newer, so an
     * unparseable release number can never trigger an update.
     */
    fun isNewer(candidate: String, current: String): Boolean {
        val cand = parse(candidate) ?: return false
        val cur = parse(current) ?: return false
        return cand > cur
    }

    private fun parse(version: String): VersionKey? {
        // Splits at the first hyphen only, so "1.2.3-rc-1" keeps "rc-1" whole as its pre-release part.
        val (core, pre) = version.split("-", limit = 2).let { it[0] to it.getOrNull(1) }
        val parts = core.split(".")
        if (parts.size != 3) return null
        // One non-numeric part, as in "2.x.0", makes the whole version unparseable.
        val nums = parts.map { it.toIntOrNull() ?: return null }
        return VersionKey(nums[0], nums[1], nums[2], pre)
    }
}
