package com.brinoza.security.ip

import java.net.InetAddress

/**
 * A single allowed network range: an IPv4 or IPv6 address with an optional CIDR
 * prefix length. A bare address (no `/len`) matches that host only.
 *
 * Malformed entries parse to `null` (see [parse]) — they never silently widen the
 * block, so misconfiguration fails closed rather than open.
 */
class CidrBlock private constructor(
    private val addressBytes: ByteArray,
    private val prefixLength: Int,
    val cidr: String,
) {
    /** True when [ip] falls inside this block's prefix. */
    fun contains(ip: String?): Boolean {
        if (ip == null) return false
        val target = parseAddressBytes(ip) ?: return false
        // IPv4 is 4 bytes and IPv6 is 16, so an address never matches a block of the other family.
        if (target.size != addressBytes.size) return false // no v6-in-v4 / v4-in-v6

        var remaining = prefixLength
        var i = 0
        // Whole bytes are compared first. For /20, bytes 0 and 1 must be equal and 4 bits remain.
        while (remaining >= 8) {
            if (target[i] != addressBytes[i]) return false
            i++
            remaining -= 8
        }
        // Covers byte-aligned prefixes, which also stops i from passing the last byte at /32 or
        // /128. A /0 block matches every address of its family.
        if (remaining == 0) return true
        // With 4 bits remaining, the mask is 0xf0, so only the high nibble of byte i is compared.
        val mask = (0xff shl (8 - remaining)) and 0xff
        return (target[i].toInt() and mask) == (addressBytes[i].toInt() and mask)
    }

    override fun toString(): String = cidr

    override fun equals(other: Any?): Boolean = other is CidrBlock && other.cidr == cidr
    override fun hashCode(): Int = cidr.hashCode()

    companion object {
        private val ipv4Literal = Regex("""^\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}$""")

        /** Parse `addr` or `addr/prefixLen`. Returns `null` on any malformed input. */
        fun parse(value: String?): CidrBlock? {
            val trimmed = value?.trim().orEmpty()
            if (trimmed.isEmpty()) return null

            val slash = trimmed.indexOf('/')
            val addrPart = if (slash < 0) trimmed else trimmed.substring(0, slash)
            val prefixPart = if (slash < 0) null else trimmed.substring(slash + 1)

            val bytes = parseAddressBytes(addrPart) ?: return null
            val maxPrefix = bytes.size * 8
            val prefix = if (prefixPart == null) {
                maxPrefix
            } else {
                val parsed = prefixPart.toIntOrNull() ?: return null
                // Allowed range is 0..32 for IPv4 and 0..128 for IPv6. A trailing "/" with nothing
                // after it fails toIntOrNull.
                if (parsed !in 0..maxPrefix) return null
                parsed
            }

            val masked = bytes.copyOf()
            maskBytes(masked, prefix)
            val normalizedAddr = InetAddress.getByAddress(masked).hostAddress
            // A bare address keeps no suffix. Only an explicit prefix is written after the slash.
            val cidr = if (prefix == maxPrefix && slash < 0) normalizedAddr else "$normalizedAddr/$prefix"
            return CidrBlock(masked, prefix, cidr)
        }

        /** Parse each entry, dropping malformed ones. */
        fun parseAll(values: Iterable<String>): List<CidrBlock> =
            values.mapNotNull { parse(it) }

        /**
         * Parse a literal IPv4 / IPv6 address (no `/`). Host names are rejected before
         * `InetAddress.getByName` is called, so no arbitrary name is resolved.
         */
        private fun parseAddressBytes(value: String): ByteArray? {
            val trimmed = value.trim()
            if (trimmed.isEmpty()) return null
            // A colon selects IPv6. Dots are accepted so IPv4-suffixed IPv6 forms still pass.
            val isIpv6 = trimmed.contains(':')
            val looksLiteral = if (isIpv6) {
                trimmed.all { it.isDigit() || it in "abcdefABCDEF:." }
            } else {
                trimmed.matches(ipv4Literal)
            }
            if (!looksLiteral) return null
            return try {
                // Any exception from getByName makes the entry malformed instead of propagating.
                InetAddress.getByName(trimmed).address
            } catch (e: Throwable) {
                null
            }
        }

        /** Zero the host bits beyond the prefix. */
        private fun maskBytes(bytes: ByteArray, prefix: Int) {
            var remaining = prefix
            for (i in bytes.indices) {
                if (remaining >= 8) {
                    remaining -= 8
                } else if (remaining <= 0) {
                    bytes[i] = 0
                } else {
                    // The partial byte keeps only its top bits. Every later byte then takes the
                    // zero branch.
                    val mask = (0xff shl (8 - remaining)) and 0xff
                    bytes[i] = (bytes[i].toInt() and mask).toByte()
                    remaining = 0
                }
            }
        }
    }
}
