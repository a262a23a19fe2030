package com.brinoza.burrow.update

import com.brinoza.deploy.receiver.JarUpdater
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import stubs.release.ReleaseServer
import stubs.release.publicKeyOf
import stubs.release.startReleaseServer

class UpdateInstallerTest {
    private val work = createTempDirectory("burrow-update").toFile()
    private val releaseKey = ByteArray(32).also(SecureRandom()::nextBytes)
    private val jarPath = File(work, "burrow.jar").apply { writeBytes(burrowJar("running")) }.path
    private val versionFile = File(work, "current-version").apply { writeText("1.0.0") }
    private val servers = mutableListOf<ReleaseServer>()

    @AfterTest
    fun cleanUp() {
        servers.forEach { it.stop() }
        work.deleteRecursively()
    }

    /** A release folder with 1.0.0 and 1.1.0 of ratel-burrow, served with [key]. */
    private fun releaseServer(key: ByteArray?): ReleaseServer {
        val dir = File(work, "releases/ratel-burrow").apply { mkdirs() }
        File(dir, "1.0.0.jar").writeBytes(burrowJar("1.0.0"))
        File(dir, "1.1.0.jar").writeBytes(burrowJar("1.1.0"))
        return startReleaseServer(dir.parentFile, key).also { servers += it }
    }

    private fun installer(server: ReleaseServer, trustedKey: ByteArray = publicKeyOf(releaseKey)) = UpdateInstaller(
        UpdateClient(server.url, "ratel-burrow"),
        SignatureVerifier.forDeployment(Base64.getEncoder().encodeToString(trustedKey)),
        JarUpdater(jarPath, versionFile.path, MAIN_CLASS, handover = { false }, launcherMode = true),
        jarPath,
    )

    @Test
    fun `unsigned, wrongly signed, not newer and altered releases are refused`() {
        assertNull(installer(releaseServer(null)).findNewerVersion(), "unsigned")
        val otherKey = ByteArray(32).also(SecureRandom()::nextBytes)
        val server = releaseServer(releaseKey)
        assertNull(installer(server, trustedKey = publicKeyOf(otherKey)).findNewerVersion(), "signed by another key")
        assertFalse(SignatureVerifier.forDeployment(null).verify(LatestRelease("ratel-burrow", "1.1.0", "00", 1, "AAAA")), "no key set")

        versionFile.writeText("1.1.0")
        assertNull(installer(server).findNewerVersion(), "same version")
        versionFile.writeText("1.0.0")

        // The jar changes after its manifest was signed: the download no longer matches the checksum.
        val installer = installer(server)
        assertEquals("1.1.0", installer.findNewerVersion())
        File(work, "releases/ratel-burrow/1.1.0.jar").writeBytes(burrowJar("tampered"))
        installer.autoUpdate()
        assertFalse(File("$jarPath.new").exists())
    }

    @Test
    fun `version order is numeric, a release outranks its pre-releases, malformed is never newer`() {
        assertTrue(VersionComparator.isNewer("1.10.0", "1.9.9"))
        assertTrue(VersionComparator.isNewer("2.1.0", "2.1.0-beta.2"))
        assertFalse(VersionComparator.isNewer("2.1.0-beta.2", "2.1.0"))
        assertFalse(VersionComparator.isNewer("2.1.0", "2.1.0"))
        assertFalse(VersionComparator.isNewer("3.0", "2.1.0"))
        assertFalse(VersionComparator.isNewer("2.1.0", "dev"))
    }
}
