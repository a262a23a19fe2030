package com.brinoza.burrow.platform.acme

import com.brinoza.burrow.platform.tls.TlsCertificate
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.KeyPair
import java.security.Security
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.shredzone.acme4j.AccountBuilder
import org.shredzone.acme4j.Session
import org.shredzone.acme4j.Status
import org.shredzone.acme4j.challenge.Http01Challenge
import org.shredzone.acme4j.util.KeyPairUtils
import org.slf4j.LoggerFactory

/**
 * Issues (and stores) a Let's Encrypt certificate for the burrow's own domain over ACME HTTP-01.
 *
 * Flow: load-or-create the ACME *account* key, open an order for the domain, publish each
 * pending `http-01` challenge in the [ChallengeStore], trigger and wait for validation, then submit
 * the stored TLS keypair (or a fresh one) for signing and persist the chain + key to the storage dir
 * via [TlsCertificate.store]. A second issuance is refused while one is in progress via [inProgress].
 *
 * Staging vs production is a constructor flag; [directoryUrl], when set, names another ACME server
 * (the `BURROW_ACME_DIRECTORY` setting) and takes precedence over it. The outcome is surfaced through [status]; the
 * certificate takes effect on the next restart.
 */
class AcmeCertificateIssuer(
  private val storageDir: String,
  private val challenges: ChallengeStore,
  private val staging: Boolean,
  private val directoryUrl: String? = null,
) {
  private val log = LoggerFactory.getLogger(AcmeCertificateIssuer::class.java)

  /** Current issuance state. */
  @Volatile
  var status: AcmeStatus = AcmeStatus(state = "idle")
    private set

  private val inProgress = AtomicBoolean(false)

  init {
    // Register BouncyCastle unless a "BC" provider is already installed.
    if (Security.getProvider("BC") == null) Security.addProvider(BouncyCastleProvider())
  }

  /**
   * Runs a full issuance for [domain], publishing challenges for Let's Encrypt to validate, then
   * storing the signed chain. Returns `true` on success (status moves to `ready`), `false` on
   * failure (`failed` with a message). Blocking.
   */
  fun issueCertificate(domain: String, email: String): Boolean {
    // Only one caller wins the flag; a refused caller returns false without touching status, so
    // status keeps describing the issuance already running.
    if (!inProgress.compareAndSet(false, true)) {
      log.info("ACME issuance already in progress; ignored a concurrent request for {}", domain)
      return false
    }
    status = AcmeStatus(state = "issuing", message = "Requesting a certificate for $domain…")
    try {
      // Order a cert + publish an HTTP-01 challenge per pending authorization. The order is
      // driven end-to-end here (challenge publish → trigger → wait → CSR → download); the
      // submitted CSR uses the same keypair we persist below, so the stored private key matches
      // the issued certificate.
      val session = Session(directoryUrl ?: if (staging) STAGING_URL else PRODUCTION_URL)
      val account = AccountBuilder()
        .addEmail(email)
        .agreeToTermsOfService()
        .useKeyPair(loadOrCreateAccountKey())
        .create(session)
      val order = account.newOrder().domain(domain).create()
      order.authorizations.forEach { auth ->
        if (auth.status == Status.VALID) return@forEach
        val challenge = auth.findChallenge(Http01Challenge::class.java).orElse(null)
          ?: return markFailed("Let's Encrypt didn't offer an HTTP-01 challenge for $domain.")
        // Published before trigger so the token is already answerable when the ACME server first
        // requests it.
        challenges.storeToken(challenge.token, challenge.authorization)
        try {
          challenge.trigger()
          pollUntilSettled("domain validation") {
            challenge.fetch()
            challenge.status
          }
          if (challenge.status != Status.VALID) {
            return markFailed(
              "Domain validation failed — check that http://$domain/.well-known/acme-challenge/ reaches this burrow on port 80.",
            )
          }
        } finally {
          // Runs on success, failure and exception alike, so a finished or abandoned challenge
          // never stays servable.
          challenges.removeToken(challenge.token)
        }
      }
      val keyPair = TlsCertificate.loadKeyPair(storageDir) ?: KeyPairUtils.createKeyPair(2048)
      order.execute(keyPair)
      pollUntilSettled("certificate issuance") {
        order.fetch()
        order.status
      }
      if (order.status != Status.VALID) return markFailed("The certificate order didn't complete (status ${order.status}).")
      val chain = order.certificate.certificateChain
      TlsCertificate.store(storageDir, keyPair.private, chain)
      // The first chain entry is taken as the domain certificate; its notAfter gives the expiry in
      // epoch millis.
      val expiresAt = chain.first().notAfter.time
      status = AcmeStatus(state = "ready", message = "Certificate issued for $domain — restart to apply.", expiresAt = expiresAt)
      log.info("ACME certificate issued for {} (expires {})", domain, Instant.ofEpochMilli(expiresAt))
      return true
    } catch (e: Exception) {
      return markFailed(e.message ?: "Certificate issuance failed.")
    } finally {
      // Cleared on every exit, including the early markFailed returns and thrown exceptions, so a
      // failed run never blocks later requests.
      inProgress.set(false)
    }
  }

  private fun markFailed(message: String): Boolean {
    log.warn("ACME issuance failed: {}", message)
    status = AcmeStatus(state = "failed", message = message)
    return false
  }

  /** Polls an ACME object until it reaches `valid` or `invalid`, bounded by [POLL_DELAY_MS] × [MAX_POLLS]. */
  private fun pollUntilSettled(label: String, poll: () -> Status) {
    repeat(MAX_POLLS) {
      Thread.sleep(POLL_DELAY_MS)
      // A failed poll counts as still pending. With 40 polls at 3000 ms the wait is at least 120
      // s; on timeout the caller sees a non-final status and fails.
      val s = runCatching { poll() }.getOrNull()
      if (s == Status.VALID || s == Status.INVALID) return
    }
    log.warn("ACME {} still pending after {} polls", label, MAX_POLLS)
  }

  /** Loads the ACME account key from the storage dir, creating + persisting it (owner-only permissions) on first use. */
  private fun loadOrCreateAccountKey(): KeyPair {
    val file = File(storageDir, "acme-account.pem")
    // Reusing the stored key keeps the same ACME account across runs.
    if (file.exists()) return file.inputStream().reader().use { KeyPairUtils.readKeyPair(it) }
    File(storageDir).mkdirs()
    val keyPair = KeyPairUtils.createKeyPair(2048)
    // Written to a temporary file, restricted, then moved atomically, so acme-account.pem never
    // appears partly written or with default permissions.
    val tmp = File(storageDir, "acme-account.pem.tmp")
    tmp.writer().use { KeyPairUtils.writeKeyPair(keyPair, it) }
    val ownerOnly = PosixFilePermissions.fromString("rw-------")
    // Ignored where the file system has no POSIX permissions.
    runCatching { Files.setPosixFilePermissions(tmp.toPath(), ownerOnly) }
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    runCatching { Files.setPosixFilePermissions(file.toPath(), ownerOnly) }
    return keyPair
  }

  companion object {
    private const val PRODUCTION_URL = "acme://letsencrypt.org"
    private const val STAGING_URL = "acme://letsencrypt.org/staging"
    private const val POLL_DELAY_MS = 3000L
    private const val MAX_POLLS = 40
  }
}
