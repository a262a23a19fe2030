package stubs.geoip

import java.io.ByteArrayOutputStream
import java.net.InetAddress

/**
 * Part of the GeoIP download stand-in: writes a small MaxMind DB file (binary format 2.0, as the
 * public "MaxMind DB File Format Specification" describes it): an IPv6 search tree with 24-bit
 * records (IPv4 networks sit under `::/96`), the 16-byte separator, the data section, and the
 * metadata after `\xAB\xCD\xEFMaxMind.com`.
 *
 * Values: String → utf8_string, Int → uint32, Long → uint64, [U16] → uint16, List → array,
 * Map → map. Networks must not overlap.
 */
object MmdbWriter {
    /** A value written as uint16 (the metadata's version, ip_version and record_size fields). */
    data class U16(val value: Int)

    private class Node {
        /** Each side holds another [Node], a data-section offset (Int) or null (no data). */
        val children = arrayOfNulls<Any>(2)
    }

    fun write(databaseType: String, networks: Map<String, Map<String, Any>>, buildEpochSeconds: Long): ByteArray {
        val root = Node()
        val data = ByteArrayOutputStream()
        for ((cidr, record) in networks) {
            val offset = data.size()
            encode(data, record)
            insert(root, cidr, offset)
        }

        // Breadth-first numbering; the root is node 0.
        val nodes = mutableListOf(root)
        var i = 0
        while (i < nodes.size) {
            nodes[i++].children.forEach { if (it is Node) nodes.add(it) }
        }
        val index = nodes.withIndex().associate { (n, node) -> node to n }
        val nodeCount = nodes.size

        val out = ByteArrayOutputStream()
        for (node in nodes) {
            for (child in node.children) {
                val record = when (child) {
                    is Node -> index.getValue(child)
                    is Int -> nodeCount + 16 + child
                    else -> nodeCount
                }
                out.write(record ushr 16 and 0xFF)
                out.write(record ushr 8 and 0xFF)
                out.write(record and 0xFF)
            }
        }
        out.write(ByteArray(16))
        data.writeTo(out)
        out.write(byteArrayOf(0xAB.toByte(), 0xCD.toByte(), 0xEF.toByte()))
        out.write("MaxMind.com".toByteArray(Charsets.US_ASCII))
        encode(
            out,
            mapOf(
                "binary_format_major_version" to U16(2),
                "binary_format_minor_version" to U16(0),
                "build_epoch" to buildEpochSeconds,
                "database_type" to databaseType,
                "description" to mapOf("en" to "$databaseType (stand-in)"),
                "ip_version" to U16(6),
                "languages" to listOf("en"),
                "node_count" to nodeCount,
                "record_size" to U16(24),
            ),
        )
        return out.toByteArray()
    }

    /** Puts [offset] at the end of the path of [cidr]'s prefix bits, making nodes on the way. */
    private fun insert(root: Node, cidr: String, offset: Int) {
        val (ip, length) = cidr.split("/").let { it[0] to it[1].toInt() }
        val raw = InetAddress.getByName(ip).address
        val address = if (raw.size == 4) ByteArray(12) + raw else raw
        val bits = if (raw.size == 4) 96 + length else length
        var node = root
        for (bit in 0 until bits) {
            val side = (address[bit / 8].toInt() ushr (7 - bit % 8)) and 1
            if (bit == bits - 1) {
                node.children[side] = offset
            } else {
                node = node.children[side] as? Node ?: Node().also { node.children[side] = it }
            }
        }
    }

    private fun encode(out: ByteArrayOutputStream, value: Any) {
        when (value) {
            is String -> value.toByteArray(Charsets.UTF_8).let { control(out, 2, it.size); out.write(it) }
            is U16 -> unsigned(out, 5, value.value.toLong())
            is Int -> unsigned(out, 6, value.toLong())
            is Long -> unsigned(out, 9, value)
            is Map<*, *> -> {
                control(out, 7, value.size)
                value.forEach { (k, v) -> encode(out, k as String); encode(out, v!!) }
            }
            is List<*> -> {
                control(out, 11, value.size)
                value.forEach { encode(out, it!!) }
            }
            else -> error("cannot encode ${value.javaClass}")
        }
    }

    /** An unsigned integer in as few big-endian bytes as it needs. */
    private fun unsigned(out: ByteArrayOutputStream, type: Int, value: Long) {
        val bytes = (7 downTo 0).map { (value ushr (8 * it)).toInt() and 0xFF }.dropWhile { it == 0 }
        control(out, type, bytes.size)
        bytes.forEach { out.write(it) }
    }

    /** The control byte, the extended-type byte for types above 7, then the size bytes. */
    private fun control(out: ByteArrayOutputStream, type: Int, size: Int) {
        val typeBits = if (type <= 7) type shl 5 else 0
        when {
            size < 29 -> out.write(typeBits or size)
            size < 285 -> out.write(typeBits or 29)
            size < 65_821 -> out.write(typeBits or 30)
            else -> out.write(typeBits or 31)
        }
        if (type > 7) out.write(type - 7)
        when {
            size < 29 -> Unit
            size < 285 -> out.write(size - 29)
            size < 65_821 -> (size - 285).let { out.write(it ushr 8); out.write(it and 0xFF) }
            else -> (size - 65_821).let { out.write(it ushr 16); out.write(it ushr 8 and 0xFF); out.write(it and 0xFF) }
        }
    }
}
