/*
 * Checks GeoIpUpdater against a local download server. A first update installs the database and
 * records the server's Last-Modified, and a second update with the same date reports UpToDate. An
 * HttpClientFactory given a fixed time function then shows that lookups stop once the database is
 * older than GeoipEdition.MAX_AGE_MILLIS.
 */
package com.brinoza.geoip

import com.brinoza.burrow.TestDatabase
import com.brinoza.burrow.geoip.persistence.GeoipLicenceStore
import com.brinoza.burrow.platform.core.MasterKeyRing
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import stubs.geoip.GeoipDownloadServer

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GeoIpUpdaterTest {
    private val dbName = "burrow_test_geoip"
    private val server = GeoipDownloadServer("42", "right-key").start()

    @BeforeAll
    fun createDatabase() {
        TestDatabase.create(dbName)
    }

    @AfterAll
    fun dropDatabase() {
        server.close()
        TestDatabase.drop(dbName)
    }

    @Test
    fun `an unchanged Last-Modified skips the download, and past 30 days the lookups stop answering`() {
        val dataDir = createTempDirectory("geoip").toString()
        val store = GeoipLicenceStore(MasterKeyRing.open(null, dataDir))
        val updater = GeoIpUpdater(dataDir, store, HttpClientFactory(dataDir), downloadBase = server.baseUrl)

        store.storeLicenceKey("42", "right-key")
        val installed = assertIs<GeoIpUpdater.UpdateResult.Installed>(updater.update())
        assertEquals(server.lastModified, store.listDatabases().first().lastModified)
        assertIs<GeoIpUpdater.UpdateResult.UpToDate>(updater.update())

        // The time function returns one millisecond past the maximum age, counted from the moment
        // of installation.
        val late = HttpClientFactory(dataDir) { installed.at + GeoipEdition.MAX_AGE_MILLIS + 1 }
        // A database dated installed.at is MAX_AGE_MILLIS + 1 old, so lookups answer null. Dated
        // one millisecond later, it is exactly MAX_AGE_MILLIS old and still answers.
        late.configureSeatPool(installed.at)
        assertNull(late.lookup("192.0.2.10"))
        late.configureSeatPool(installed.at + 1)
        assertNotNull(late.lookup("192.0.2.10"))
    }
}
