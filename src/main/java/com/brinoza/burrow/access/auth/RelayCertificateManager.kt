package com.brinoza.burrow.access.auth

import org.shredzone.acme4j.util.CSRBuilder
import org.shredzone.acme4j.util.KeyPairUtils
import java.io.File
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyPair
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * The key pair and certificate the relay issues for `<slug>.<relay domain>`, kept under
 * `<dir>/relay`: the key in `relay-key.pem` (made on first use), the chain in `relay-fullchain.pem`.
 */
class RelayCertificateManager(
    dir: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val folder = File(dir, "relay")
    private val keyFile = File(folder, "relay-key.pem")
    private val chainFile = File(folder, "relay-fullchain.pem")

    /** The stored key pair, created and stored on first use. */
    @Synchronized
    fun keyPair(): KeyPair {
        if (keyFile.exists()) return keyFile.reader().use { KeyPairUtils.readKeyPair(it) }
        val keyPair = KeyPairUtils.createKeyPair(2048)
        writeAtomically(keyFile, StringWriter().also { KeyPairUtils.writeKeyPair(keyPair, it) }.toString())
        return keyPair
    }

    /** A PEM certificate signing request for [domain] under [keyPair]. */
    fun csrPem(domain: String): String {
        val csr = CSRBuilder()
        csr.addDomain(domain)
        csr.sign(keyPair())
        return StringWriter().also { csr.write(it) }.toString()
    }

    /** The stored chain, leaf first, or an empty list when none is stored. */
    fun chain(): List<X509Certificate> =
        if (!chainFile.exists()) {
            emptyList()
        } else {
            chainFile.inputStream().use { input ->
                CertificateFactory.getInstance("X.509").generateCertificates(input).map { it as X509Certificate }
            }
        }

    /**
     * True when no certificate is stored, the stored one does not name [domain], or fewer than
     * [RENEW_BEFORE_MILLIS] remain before it expires.
     */
    fun needsCertificate(domain: String): Boolean {
        val leaf = runCatching { chain().firstOrNull() }.getOrNull() ?: return true
        val names = leaf.subjectAlternativeNames.orEmpty().mapNotNull { it.getOrNull(1) as? String }
        if (domain !in names) return true
        return leaf.notAfter.time - clock() < RENEW_BEFORE_MILLIS
    }

    /** Stores the chain the relay issued. */
    fun store(fullchainPem: String) = writeAtomically(chainFile, fullchainPem)

    /** Written to a temporary file, then moved, so a half-written file is never read. */
    private fun writeAtomically(target: File, text: String) {
        folder.mkdirs()
        val tmp = File(folder, target.name + ".tmp")
        tmp.writeText(text)
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private companion object {
        const val RENEW_BEFORE_MILLIS = 30L * 24 * 60 * 60 * 1000
    }
}
