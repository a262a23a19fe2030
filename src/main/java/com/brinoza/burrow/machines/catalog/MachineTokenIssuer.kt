/*
 * Validates a machine-token request, then generates a random token and stores its SHA-256 hash
 * along with a copy sealed under the current master key. The stored token and its audit event are
 * written in one database transaction. Input checks run in a fixed order, and the first failure
 * returns Outcome.Invalid before any key or database work. The token id is created before sealing
 * because the encryption salt is derived from it. The plaintext token is returned only inside
 * Outcome.Created.
 */
package com.brinoza.burrow.machines.catalog

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.machines.access.MachineTokenStore
import com.brinoza.burrow.machines.access.MachineToken
import com.brinoza.burrow.machines.access.SealedToken
import com.brinoza.burrow.platform.core.MasterKeyRing
import com.brinoza.burrow.secrets.model.ProjectRepository
import com.brinoza.burrow.secrets.model.Stage
import com.brinoza.challenge.RandomTokens
import com.brinoza.challenge.Sha256Hasher
import com.brinoza.security.ip.CidrBlock
import org.jetbrains.exposed.sql.transactions.transaction
import java.util.UUID

/** Issues machine tokens scoped to project stages. */
class MachineTokenIssuer(
  private val tokens: MachineTokenStore,
  private val projectRepository: ProjectRepository,
  private val keyRing: MasterKeyRing,
  private val auditLog: AuditLog,
  private val clock: () -> Long,
) {
  /** Validates and persists, returning the raw token. */
  fun issue(request: Input, actor: AuditActor, clientIp: String?): Outcome {
    // Names longer than 255 characters are cut short rather than rejected, and a whitespace-only
    // name trims to empty and fails.
    val name = request.name.trim().take(255)
    if (name.isEmpty()) return Outcome.Invalid("Name the token.")
    if (
      request.tokenLifetimeSeconds !in MIN_TOKEN_LIFETIME_SECONDS..
        MAX_TOKEN_LIFETIME_SECONDS
    )
      return Outcome.Invalid("Token lifetime must be between 5 minutes and 90 days.")
    if (
      request.machineLifetimeSeconds !in MIN_MACHINE_LIFETIME_SECONDS..
        MAX_MACHINE_LIFETIME_SECONDS
    )
      return Outcome.Invalid("Machine lifetime must be between 1 minute and 90 days.")
    // Projects with an empty stage set are dropped, so {A: {}, B: {prod}} counts as one grant. If
    // every set is empty, the request fails as having no grants.
    val grants = request.grants.filterValues { it.isNotEmpty() }
    if (grants.isEmpty()) return Outcome.Invalid("Grant access to at least one project.")
    if (grants.size > MAX_PROJECTS)
      return Outcome.Invalid("A token can cover at most 50 projects.")
    // All projects are loaded once, and the map serves both the existence check and the slug
    // lookup for the audit labels.
    val projects = projectRepository.findAll().associateBy { it.id }
    if (!projects.keys.containsAll(grants.keys))
      return Outcome.Invalid("One of the selected projects no longer exists.")

    // A blank or absent value means no source restriction. Otherwise the value must parse, and the
    // parsed block's cidr string is stored rather than the raw input. The return inside let exits
    // issue itself.
    val source =
      request.sourceCidr?.trim()?.takeIf { it.isNotBlank() }?.let { value ->
        CidrBlock.parse(value)?.cidr
          ?: return Outcome.Invalid("That isn't a valid address or CIDR block.")
      }
    val hostnamePattern = request.hostnamePattern?.trim()?.takeIf { it.isNotBlank() }
    if (hostnamePattern != null) {
      if (hostnamePattern.length > MAX_HOSTNAME_PATTERN_LENGTH)
        return Outcome.Invalid("Hostname pattern is too long.")
      // The length is checked first, so oversized input is never compiled. The Regex is built only
      // to prove it compiles, and the trimmed string is what gets stored.
      if (runCatching { Regex(hostnamePattern) }.isFailure)
        return Outcome.Invalid("That isn't a valid regular expression.")
    }
    val namePattern = request.namePattern?.trim()?.takeIf { it.isNotBlank() }
    // Unlike the hostname pattern, this one is only length-checked and never compiled.
    if (namePattern != null && namePattern.length > MAX_NAME_PATTERN_LENGTH)
      return Outcome.Invalid("Name pattern is too long.")

    val now = clock()
    val tokenValue = RandomTokens.generateToken(32)
    // The id mints the salt, so it exists before either row is written.
    val id = UUID.randomUUID()
    // A deterministic order for the audit event, so listing it is stable across calls.
    val grantLabels =
      grants
        .mapNotNull { (projectId, stages) ->
          projects[projectId]?.let { project ->
            val stageLabels = stages.sortedBy { it.lowerName }.joinToString("+") { it.lowerName }
            "${project.slug}:$stageLabels"
          }
        }
        .sorted()
    // generateAndWrap returns the ciphertext, the wrapped data key and the key version. All three
    // are kept in SealedToken so the row records which key sealed it.
    val token =
      keyRing.withCurrentKey { masterKey ->
        val wrapped = masterKey.generateAndWrap(tokenValue.toByteArray(), MachineTokenBytes.saltFor(id))
        // expiresAt treats clock() as epoch milliseconds. For example, a 300-second lifetime gives
        // now + 300_000.
        val token =
          MachineToken(
            id = id,
            tokenHash = Sha256Hasher.sha256(tokenValue),
            name = name,
            description = request.description.trim().take(500),
            expiresAt = now + request.tokenLifetimeSeconds * 1_000,
            machineLifetimeSeconds = request.machineLifetimeSeconds,
            sourceCidr = source,
            hostnamePattern = hostnamePattern,
            namePattern = namePattern,
            revokedAt = null,
            expiredAuditedAt = null,
            createdAt = now,
            sealedToken =
              SealedToken(
                ciphertext = wrapped.ciphertext,
                wrappedDek = wrapped.wrappedKey,
                keyVersion = wrapped.keyVersion,
              ),
          )
        // Storing the token with its grants and recording the audit event share one transaction,
        // so a failing audit write rolls back the stored token.
        transaction {
          tokens.store(token, grants)
          auditLog.record(
            actor,
            AuditEvent.CreateMachineToken(
              tokenName = name,
              machineLifetimeSeconds = token.machineLifetimeSeconds,
              expiresAt = token.expiresAt,
              grants = grantLabels,
            ),
            ip = clientIp,
          )
        }
        token
      }
    return Outcome.Created(token = token, rawToken = tokenValue)
  }

  /**
   * Validation failures carry a user-facing reason, while success carries both the persisted token
   * and its raw value.
   */
  sealed interface Outcome {
    data class Created(val token: MachineToken, val rawToken: String) : Outcome

    data class Invalid(val reason: String) : Outcome
  }

  data class Input(
    val name: String,
    val description: String,
    /** Grants keyed by project id. */
    val grants: Map<UUID, Set<Stage>>,
    val tokenLifetimeSeconds: Long,
    val machineLifetimeSeconds: Long,
    val sourceCidr: String?,
    val hostnamePattern: String?,
    val namePattern: String?,
  )

  /**
   * 86_400 × 90 = 7_776_000 seconds is the 90-day ceiling. The messages in issue repeat these
   * limits as text, so they must change together.
   */
  companion object {
    const val MIN_TOKEN_LIFETIME_SECONDS = 300L
    const val MAX_TOKEN_LIFETIME_SECONDS = 86_400L * 90
    const val MIN_MACHINE_LIFETIME_SECONDS = 60L
    const val MAX_MACHINE_LIFETIME_SECONDS = 86_400L * 90
    const val MAX_PROJECTS = 50
    const val MAX_HOSTNAME_PATTERN_LENGTH = 200
    const val MAX_NAME_PATTERN_LENGTH = 100
  }
}
