/*
 * Picks one IPv4 address of this host for outward use and tells whether a given host string is
 * local. The address is found once, on first read of localAddress, by scanning network interfaces,
 * and is reused afterwards, so later interface changes are not seen. isLocalAddress works
 * independently of that cached value.
 */
package com.brinoza.burrow.platform.network

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

object LocalAddressResolver {

    private val cachedLocalAddress: String? by lazy {
        detectLocalAddress()
    }

    val localAddress: String?
        get() = cachedLocalAddress

    // Name prefixes of container, bridge, VPN and overlay interfaces that are skipped
    private val virtualInterfacePrefixes = listOf(
        "docker",
        "br-",
        "veth",
        "virbr",
        "vmnet",
        "tun",
        "tap",
        "cni",
        "flannel",
        "kube",
        "cali",
        "zt"
    )

    private fun detectLocalAddress(): String? {
        val site = mutableListOf<Inet4Address>()
        val other = mutableListOf<Inet4Address>()

        // Any exception while enumerating ends the scan quietly; addresses already collected are
        // still used, and finding none yields null.
        runCatching {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                if (!networkInterface.isUp || networkInterface.isLoopback || networkInterface.isVirtual) continue

                val name = networkInterface.name
                if (virtualInterfacePrefixes.any { name.startsWith(it, ignoreCase = true) }) continue

                networkInterface.inetAddresses.asSequence()
                    .filterIsInstance<Inet4Address>()
                    .forEach { address ->
                        when {
                            address.isLoopbackAddress -> Unit
                            address.isLinkLocalAddress -> Unit
                            // Only the site-local list is ranked; other addresses keep enumeration
                            // order, and sortedWith is stable, so tied site-local addresses do
                            // too.
                            address.isSiteLocalAddress -> site += address
                            else -> other += address
                        }
                    }
            }
        }

        // Prefer private (site-local) addresses, falling back to any other usable IPv4 address
        return site.sortedWith(AddressPriorityComparator()).firstOrNull()?.hostAddress
            ?: other.firstOrNull()?.hostAddress
    }

    /**
     * A hostname rather than a literal may trigger a DNS lookup; a failed lookup or any other
     * exception yields false.
     */
    fun isLocalAddress(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        return runCatching {
            val address = InetAddress.getByName(host)
            val bytes = address.address
            // fc00::/7
            val isUniqueLocalIpv6 = bytes.size == 16 && ((bytes[0].toInt() and 0xFE) == 0xFC)

            address.isLoopbackAddress ||
                address.isSiteLocalAddress ||
                address.isLinkLocalAddress ||
                address.isAnyLocalAddress ||
                isUniqueLocalIpv6
        }.getOrDefault(false)
    }

    // Orders 192.x first, then 10.x, then everything else
    private class AddressPriorityComparator : Comparator<Inet4Address> {
        override fun compare(a: Inet4Address, b: Inet4Address): Int = compareValues(
            when (a.hostAddress.substringBefore('.')) { "192" -> 0; "10" -> 1; else -> 2 },
            when (b.hostAddress.substringBefore('.')) { "192" -> 0; "10" -> 1; else -> 2 }
        )
    }
}
