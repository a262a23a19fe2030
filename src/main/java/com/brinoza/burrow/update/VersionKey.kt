package com.brinoza.burrow.update

internal data class VersionKey(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val pre: String?,
) : Comparable<VersionKey> {
    /**
     * The first differing field decides; callers rely only on the sign of the result.
     */
    override fun compareTo(other: VersionKey): Int {
        (major - other.major).let { if (it != 0) return it }
        (minor - other.minor).let { if (it != 0) return it }
        (patch - other.patch).let { if (it != 0) return it }
        // At equal numbers, a version with no suffix ranks above any pre-release of it.
        return when {
            pre == null && other.pre == null -> 0
            pre == null -> 1
            other.pre == null -> -1
            else -> comparePre(pre.split('.'), other.pre.split('.'))
        }
    }

    /** Dot-separated parts in order, numeric parts as numbers, so beta.10 ranks above beta.9. */
    private fun comparePre(a: List<String>, b: List<String>): Int {
        for ((x, y) in a.zip(b)) {
            val numbers = x.toLongOrNull()?.let { n -> y.toLongOrNull()?.let { n.compareTo(it) } }
            (numbers ?: x.compareTo(y)).let { if (it != 0) return it }
        }
        // With every shared part equal, the longer pre-release ranks higher.
        return a.size - b.size
    }
}
