package com.brinoza.burrow.platform.tls

import java.io.ByteArrayInputStream
import java.io.File
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * The burrow's own TLS certificate: one PKCS12 file (`tls.p12`) in the storage dir holding the
 * private key and its chain under one alias. It is self-signed (for the custom domain and the local
 * address), uploaded by the owner as PKCS12, or issued over ACME; whichever was stored last is what
 * the next start serves. Every instance is read back from that file.
 */
class TlsCertificate private constructor(private val keyStore: KeyStore) {

  private val leaf = keyStore.getCertificate(ALIAS) as X509Certificate

  /** The key store the TLS connector serves from, entry [keyAlias], both protected by [password]. */
  fun keyStore(): KeyStore = keyStore

  fun keyAlias(): String = ALIAS

  /** Key store password and private-key password alike. */
  fun password(): CharArray = STORE_PASSWORD.toCharArray()

  fun expiresAtMillis(): Long = leaf.notAfter.time

  /** Issued by itself: the subject is the issuer and its own key verifies the signature. */
  fun isSelfSigned(): Boolean =
    leaf.subjectX500Principal == leaf.issuerX500Principal && runCatching { leaf.verify(leaf.publicKey) }.isSuccess

  /** SHA-256 of the certificate (DER), as colon-separated upper-case hex — what a TLS client sees. */
  fun fingerprint(): String = fingerprintOf(leaf)

  /**
   * The fingerprint of the stored file's certificate as it was when this instance was loaded;
   * compare with [fingerprintOf] to see whether the file changed since.
   */
  fun fileFingerprint(): String = fingerprint()

  /** The certificate's common name, or `null` when its subject has none. */
  fun subject(): String? =
    X500Name.getInstance(leaf.subjectX500Principal.encoded).getRDNs(BCStyle.CN).firstOrNull()
      ?.first?.value?.let { IETFUtils.valueToString(it) }

  companion object {
    private const val FILE_NAME = "tls.p12"
    private const val ALIAS = "burrow"
    // The file sits owner-only beside the (unencrypted) ACME account key; the password is only the
    // one PKCS12 requires.
    private const val STORE_PASSWORD = "burrow-tls"
    // 825 days: the longest validity clients still accept for a certificate they were told to trust.
    private const val SELF_SIGNED_DAYS = 825L

    /** The stored certificate, or, when none is stored yet, a new self-signed one for [domain] and [publicAddr]. */
    fun forDeployment(dir: String, domain: String?, publicAddr: String?): TlsCertificate? =
      load(dir) ?: selfSigned(dir, domain, publicAddr)

    /** The stored certificate's key pair (so an ACME order can keep the same key), or `null` when none is stored. */
    fun loadKeyPair(dir: String): KeyPair? =
      load(dir)?.let { KeyPair(it.leaf.publicKey, it.keyStore.getKey(ALIAS, it.password()) as PrivateKey) }

    /** Stores [privateKey] with its [chain] (leaf first) as the burrow's certificate, replacing the file atomically. */
    fun store(dir: String, privateKey: PrivateKey, chain: List<X509Certificate>) {
      val password = STORE_PASSWORD.toCharArray()
      val keyStore = KeyStore.getInstance("PKCS12").apply {
        load(null, null)
        setKeyEntry(ALIAS, privateKey, password, chain.toTypedArray())
      }
      File(dir).mkdirs()
      val file = File(dir, FILE_NAME)
      // Written to a temporary file, restricted, then moved, so the file never appears partly
      // written or with default permissions.
      val tmp = File(dir, "$FILE_NAME.tmp")
      tmp.outputStream().use { keyStore.store(it, password) }
      val ownerOnly = PosixFilePermissions.fromString("rw-------")
      // Ignored where the file system has no POSIX permissions.
      runCatching { Files.setPosixFilePermissions(tmp.toPath(), ownerOnly) }
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** The fingerprint of the certificate stored in [dir] now, or `null` when none is stored. */
    fun fingerprintOf(dir: String): String? = load(dir)?.fingerprint()

    /**
     * Generates and stores a self-signed certificate (RSA 2048) naming [domain] and [lanIp] — the
     * common name is the domain, else the address — replacing the stored one.
     */
    fun selfSigned(dir: String, domain: String?, lanIp: String?): TlsCertificate {
      val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
      val name = X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, domain ?: lanIp ?: "ratel-burrow").build()
      val now = System.currentTimeMillis()
      val builder = JcaX509v3CertificateBuilder(
        name,
        BigInteger(64, SecureRandom()),
        // Back-dated a minute for clients whose clocks run slightly behind.
        Date(now - 60_000L),
        Date(now + SELF_SIGNED_DAYS * 86_400_000L),
        name,
        keyPair.public,
      )
      val altNames = listOfNotNull(
        domain?.let { GeneralName(GeneralName.dNSName, it) },
        lanIp?.let { GeneralName(GeneralName.iPAddress, it) },
      )
      if (altNames.isNotEmpty()) {
        builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(altNames.toTypedArray()))
      }
      builder.addExtension(Extension.basicConstraints, true, BasicConstraints(false))
      builder.addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth))
      val holder = builder.build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
      store(dir, keyPair.private, listOf(JcaX509CertificateConverter().getCertificate(holder)))
      return load(dir)!!
    }

    /**
     * Imports an uploaded PKCS12 file: its first private-key entry and that entry's chain become the
     * stored certificate. Throws [IllegalArgumentException] with a message for the owner when the
     * file can't be read, the password is wrong or the file holds no private key.
     */
    fun fromPkcs12(dir: String, bytes: ByteArray, password: CharArray): TlsCertificate {
      val uploaded = KeyStore.getInstance("PKCS12")
      try {
        uploaded.load(ByteArrayInputStream(bytes), password)
      } catch (e: Exception) {
        // A wrong password surfaces as an IOException caused by UnrecoverableKeyException.
        if (e.cause is UnrecoverableKeyException) throw IllegalArgumentException("The certificate password is wrong.")
        throw IllegalArgumentException("The file isn't a valid PKCS12 certificate.")
      }
      val alias = uploaded.aliases().toList().firstOrNull { uploaded.isKeyEntry(it) }
        ?: throw IllegalArgumentException("The file holds no private key — export the certificate together with its key.")
      val key = runCatching { uploaded.getKey(alias, password) as PrivateKey }
        .getOrElse { throw IllegalArgumentException("The private key can't be opened with this password.") }
      val chain = uploaded.getCertificateChain(alias).map { it as X509Certificate }
      store(dir, key, chain)
      return load(dir)!!
    }

    private fun load(dir: String): TlsCertificate? {
      val file = File(dir, FILE_NAME)
      if (!file.exists()) return null
      val keyStore = KeyStore.getInstance("PKCS12")
      file.inputStream().use { keyStore.load(it, STORE_PASSWORD.toCharArray()) }
      return TlsCertificate(keyStore)
    }

    private fun fingerprintOf(cert: X509Certificate): String =
      MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString(":") { "%02X".format(it) }
  }
}
