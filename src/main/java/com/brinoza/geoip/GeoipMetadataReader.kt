/*
 * Reads metadata from the database file of each edition under <dir>/geoip, giving null for a file
 * that is absent or unreadable. listMetadata tries every edition in declaration order and keeps
 * only those that loaded, so its list may be empty.
 */
package com.brinoza.geoip

import com.maxmind.db.Reader
import java.io.File
import org.slf4j.LoggerFactory

object GeoipMetadataReader {
    private val LOGGER = LoggerFactory.getLogger(GeoipMetadataReader::class.java)

    @Suppress("TooGenericExceptionCaught")
    fun readMetadata(dir: String, edition: GeoipEdition): GeoipFileStats? {
        val file = File(File(dir, GeoipEdition.DIRECTORY_NAME), edition.fileName)
        // A missing path, or a directory at that path, yields null without opening a reader.
        if (!file.isFile) return null
        return runCatching {
            // use closes the reader even when building the stats throws.
            Reader(file, Reader.FileMode.MEMORY_MAPPED).use { reader ->
                val metadata = reader.metadata
                GeoipFileStats(
                    edition = edition.productName,
                    databaseType = metadata.databaseType(),
                    ipVersion = metadata.ipVersion(),
                    nodeCount = metadata.nodeCount(),
                    recordSize = metadata.recordSize(),
                    buildTimeMillis = metadata.buildTime().toEpochMilli(),
                    sizeBytes = file.length(),
                )
            }
        }.onFailure {
            // Logs only the exception's class name, not its message.
            LOGGER.warn("geoip: could not read {} metadata ({})", edition.productName, it.javaClass.simpleName)
        }.getOrNull()
    }

    fun listMetadata(dir: String): List<GeoipFileStats> =
        GeoipEdition.entries.mapNotNull { readMetadata(dir, it) }
}
