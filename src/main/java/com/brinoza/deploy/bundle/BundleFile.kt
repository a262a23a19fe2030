package com.brinoza.deploy.bundle

// One file inside the bundle, buffered fully in memory.
data class BundleFile(
    val path: String,  // forward-slash path relative to the bundle root, e.g. "bin/app"
    val bytes: ByteArray,
    val mode: Int,     // unix permission bits from the zip header (e.g. 0o755)
) {
    /**
     * Checks the execute bit of owner, group and other; any one is enough, so 0o744 and 0o701 both
     * count.
     */
    val isExecutable: Boolean
        get() = (mode and 0b001_001_001) != 0

    /**
     * ByteArray equality is by reference, so the bytes are compared by content here.
     */
    override fun equals(other: Any?): Boolean = other is BundleFile &&
        path == other.path && bytes.contentEquals(other.bytes) && mode == other.mode

    override fun hashCode(): Int = 31 * (31 * path.hashCode() + bytes.contentHashCode()) + mode
}
