package com.brinoza.deploy.platform

// Supported platform targets; each label is also the toString() value.
enum class Platform(val label: String) {
    ANY("any"),
    LINUX_AMD64("linux-amd64"),
    LINUX_ARM64("linux-arm64"),
    DARWIN_AMD64("darwin-amd64"),
    DARWIN_ARM64("darwin-arm64"),
    WINDOWS_AMD64("windows-amd64");

    override fun toString(): String = label

    companion object {
        fun fromLabel(label: String?): Platform? {
            // Trimmed and lowercased so " Linux-AMD64 " matches; a null or unknown label matches
            // nothing and gives null.
            val key = label?.trim()?.lowercase()
            return entries.firstOrNull { it.label == key }
        }

        // This host's platform from the JVM's os.name + os.arch. Null if it's an
        // OS/arch we don't target.
        fun detect(): Platform? {
            val osName = System.getProperty("os.name").orEmpty().lowercase()
            val arch = System.getProperty("os.arch").orEmpty().lowercase()

            val os = when {
                osName.startsWith("linux") -> "linux"
                osName.startsWith("mac") || osName.startsWith("darwin") -> "darwin"
                osName.startsWith("windows") -> "windows"
                else -> return null
            }
            // Arch names must match exactly; anything else, such as "x86" or "arm", yields null.
            val cpu = when (arch) {
                "amd64", "x86_64", "x64" -> "amd64"
                "arm64", "aarch64" -> "arm64"
                else -> return null
            }
            // ANY is never returned here, and Windows on arm64 comes back null because no
            // "windows-arm64" entry exists.
            return fromLabel("$os-$cpu")
        }
    }
}
