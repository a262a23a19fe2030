package stubs.gate

// The relay's certificate authority in the gate stand-in: made in memory at start, it signs the
// CSR AuthSession sends for `<slug>.<relay domain>` and answers the leaf plus its own certificate.

import org.bouncycastle.asn1.DERIA5String
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.io.StringReader
import java.io.StringWriter
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date

class RelayCa {
    private val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private var serial = 1L
    val certificate: X509Certificate = sign(
        JcaX509v3CertificateBuilder(
            X500Name("CN=Gate stand-in relay CA"), BigInteger.valueOf(serial++), Date(), Date(System.currentTimeMillis() + YEAR),
            X500Name("CN=Gate stand-in relay CA"), key.public,
        ).addExtension(Extension.basicConstraints, true, BasicConstraints(true)),
    )

    /**
     * Signs [csrPem] for [domain], valid 90 days: the fullchain PEM and its notAfter. Throws when
     * the CSR is malformed, its signature is wrong, or it names anything but [domain].
     */
    @Synchronized
    fun issue(csrPem: String, domain: String): Pair<String, Long> {
        val csr = PEMParser(StringReader(csrPem)).use { it.readObject() } as? PKCS10CertificationRequest
            ?: error("Not a certificate signing request")
        require(csr.isSignatureValid(JcaContentVerifierProviderBuilder().build(csr.subjectPublicKeyInfo))) { "CSR signature is wrong" }
        val requested = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest).flatMap { attribute ->
            val names = GeneralNames.fromExtensions(Extensions.getInstance(attribute.attrValues.getObjectAt(0)), Extension.subjectAlternativeName)
            names?.names.orEmpty().filter { it.tagNo == GeneralName.dNSName }.map { DERIA5String.getInstance(it.name).string }
        }
        require(requested == listOf(domain)) { "This burrow may only ask for $domain" }
        val notAfter = Date(System.currentTimeMillis() + 90 * DAY)
        val leaf = sign(
            JcaX509v3CertificateBuilder(
                X500Name(certificate.subjectX500Principal.name), BigInteger.valueOf(serial++), Date(), notAfter,
                X500Name("CN=$domain"), JcaPEMKeyConverter().getPublicKey(csr.subjectPublicKeyInfo),
            ).addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, domain))),
        )
        val pem = StringWriter().also { out -> JcaPEMWriter(out).use { it.writeObject(leaf); it.writeObject(certificate) } }.toString()
        return pem to notAfter.time
    }

    private fun sign(builder: X509v3CertificateBuilder): X509Certificate =
        JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(key.private)))

    private companion object {
        const val DAY = 24L * 60 * 60 * 1000
        const val YEAR = 365 * DAY
    }
}
