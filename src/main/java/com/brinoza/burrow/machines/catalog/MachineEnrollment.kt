package com.brinoza.burrow.machines.catalog

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.machines.access.BootstrapTokenStore
import com.brinoza.burrow.machines.access.Machine
import com.brinoza.burrow.machines.access.MachineRepository
import com.brinoza.burrow.platform.core.SettingsStore
import com.brinoza.burrow.platform.console.BurrowEventSink
import com.brinoza.challenge.Sha256Hasher
import org.jetbrains.exposed.sql.transactions.transaction
import java.util.Base64
import java.util.UUID

/**
 * Enroll path. When no stored bootstrap token matches the supplied token's hash, the request
 * is handed to [machineTokenEnrollment]; otherwise the bootstrap flow runs here.
 *
 * This layer checks token readiness (hash lookup, usedAt, expiry), applies the [settings]
 * approval policy and emits an enrollment event on success.
 */
class MachineEnrollment(
    private val machines: MachineRepository,
    private val tokens: BootstrapTokenStore,
    private val settings: SettingsStore,
    private val audit: AuditLog,
    private val clock: () -> Long,
    /** Handles tokens that have no stored bootstrap token. */
    private val machineTokenEnrollment: MachineTokenEnrollment,
) {
    sealed interface EnrollResult {
        data class Registered(val machine: Machine) : EnrollResult
        data object InvalidToken : EnrollResult
        data object DuplicateKey : EnrollResult
        data class Invalid(val reason: String) : EnrollResult
        data class Refused(val reason: String) : EnrollResult
    }

    fun enroll(tokenRaw: String, publicKey: String, name: String, clientIp: String?): EnrollResult {
        val tokenHash = Sha256Hasher.sha256(tokenRaw.trim())
        val token = tokens.findByHash(tokenHash)
            ?: return toResult(machineTokenEnrollment.enroll(tokenHash, publicKey, name, clientIp))
        val now = clock()
        if (token.usedAt != null || now >= token.expiresAt) return EnrollResult.InvalidToken

        val key = publicKey.trim()
        if (!isValidPublicKey(key)) return EnrollResult.Invalid("Public key must be base64 of a 32-byte Ed25519 key.")
        if (machines.existsByPublicKey(key)) return EnrollResult.DuplicateKey

        val tokenName = token.name.trim()
        val machineName = (tokenName.ifBlank { name.trim().ifBlank { "Machine" } }).take(255)

        val machine = Machine(
            id = UUID.randomUUID(),
            name = machineName,
            publicKey = key,
            kind = "standard",
            isApproved = !settings.settings.requireMachineApproval,
            isEnabled = true,
            createdAt = now,
            lastSeenAt = null,
            lastSeenIp = clientIp,
        )

        val result = transaction {
            if (!tokens.markUsed(token.id, machine.id, now)) return@transaction EnrollResult.InvalidToken
            machines.insert(machine)
            audit.record(
                actor = AuditActor.system(),
                event = AuditEvent.MachineBootstrapped(machine.id.toString(), machine.name),
                ip = clientIp,
            )
            EnrollResult.Registered(machine)
        }
        if (result is EnrollResult.Registered) {
            BurrowEventSink.record(BurrowEventSink.machineEnrolled, at = now)
        }
        return result
    }

    private fun isValidPublicKey(s: String): Boolean = runCatching {
        val raw = Base64.getDecoder().decode(s)
        raw.size == 32
    }.getOrDefault(false)

    /**
     * Map a [MachineTokenEnrollment.EnrollOutcome] to this class's [EnrollResult] sealed type.
     * If [MachineTokenEnrollment] ever adds a new outcome variant this exhaustive `when` fails to
     * compile, forcing [EnrollResult] to grow a matching case — no silent-wrong-status default.
     */
    private fun toResult(outcome: MachineTokenEnrollment.EnrollOutcome): EnrollResult = when (outcome) {
        is MachineTokenEnrollment.EnrollOutcome.Enrolled -> EnrollResult.Registered(outcome.machine)
        MachineTokenEnrollment.EnrollOutcome.InvalidToken -> EnrollResult.InvalidToken
        MachineTokenEnrollment.EnrollOutcome.DuplicateKey -> EnrollResult.DuplicateKey
        is MachineTokenEnrollment.EnrollOutcome.Invalid -> EnrollResult.Invalid(outcome.reason)
        is MachineTokenEnrollment.EnrollOutcome.Refused -> EnrollResult.Refused(outcome.reason)
    }
}
