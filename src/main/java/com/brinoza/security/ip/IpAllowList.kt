package com.brinoza.security.ip

/**
 * A set of allowed network ranges.
 *
 * A request is permitted only if its client IP matches at least one configured
 * block. An empty list permits no one (fail closed) — see [CidrBlock].
 */
class IpAllowList(val ranges: List<CidrBlock>) {

    /** True when no addresses are configured, i.e. every request is denied. */
    val isEmpty: Boolean get() = ranges.isEmpty()

    /** True when [ip] falls inside any configured block. */
    fun allows(ip: String?): Boolean = ranges.any { it.contains(ip) }

    companion object {
        /** Build an allow list from raw CIDR / bare-IP strings. */
        fun of(ranges: Iterable<String>): IpAllowList = IpAllowList(CidrBlock.parseAll(ranges))
    }
}
