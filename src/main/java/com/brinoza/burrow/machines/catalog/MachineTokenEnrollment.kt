package com.brinoza.burrow.machines.catalog

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent.MachineEnrollDenied
import com.brinoza.burrow.audit.events.AuditEvent.MachineEnrolled
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.audit.events.AuditOutcome
import com.brinoza.burrow.machines.access.AccessPolicy
import com.brinoza.burrow.machines.access.Machine
import com.brinoza.burrow.machines.access.MachineTokenStore
import com.brinoza.burrow.machines.access.MachineRepository
import com.brinoza.burrow.machines.access.MachineToken
import com.brinoza.burrow.machines.access.MachineTokenSupport
import com.brinoza.burrow.platform.console.BurrowEventSink
import java.util.Base64
import java.util.UUID
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Turns a client's enrollment request into an ephemeral machine.
 *
 * The request is checked against the machine token, and each failure says why:
 *  - the token is present and in force;
 *  - the public key is valid and not already enrolled;
 *  - the source address falls inside the token's source CIDR;
 *  - the claimed hostname matches the token's hostname pattern.
 */
class MachineTokenEnrollment(
    private val machineStore: MachineRepository,
    private val tokenStore: MachineTokenStore,
    private val projectGrants: AccessPolicy,
    private val auditLog: AuditLog,
    private val clock: () -> Long,
) {

    sealed interface EnrollOutcome {
        data class Enrolled(val machine: Machine, val tokenName: String) : EnrollOutcome
        data object InvalidToken : EnrollOutcome
        data class Invalid(val reason: String) : EnrollOutcome
        data object DuplicateKey : EnrollOutcome

        /** The token is real but refused this request. */
        data class Refused(val reason: String) : EnrollOutcome
    }

    /**
     * Verify the machine token whose hash is [tokenHash] and enroll [publicKey]
     * (base64-encoded 32-byte Ed25519) for hostname [hostname], coming
     * from [sourceIp].
     */
    fun enroll(tokenHash: String, publicKey: String, hostname: String, sourceIp: String?): EnrollOutcome {
        // An unknown hash and a token that isn't valid at this moment both give InvalidToken, so
        // the caller can't tell them apart. Neither case is audited.
        val token = tokenStore.findByHash(tokenHash) ?: return EnrollOutcome.InvalidToken
        val now = clock()
        if (!token.isValidAt(now)) return EnrollOutcome.InvalidToken

        // The trimmed key is validated, checked for duplicates and stored, so all three see the
        // same string.
        val key = publicKey.trim()
        if (!isValidPublicKey(key)) {
            return EnrollOutcome.Invalid("Public key must be base64 of a 32-byte Ed25519 key.")
        }
        // The duplicate check runs before the source and hostname checks, so a reused key is
        // reported as DuplicateKey whatever its origin. It is not audited.
        if (machineStore.existsByPublicKey(key)) return EnrollOutcome.DuplicateKey

        // A null sourceIp is handed to the matcher as is. The reason text shows it as "unknown".
        if (!MachineTokenSupport.matchesCidr(token.sourceCidr, sourceIp)) {
            return refuse(token.name, "source address ${sourceIp ?: "unknown"} is outside ${token.sourceCidr}", sourceIp)
        }
        if (!MachineTokenSupport.matchesWithin(token.hostnamePattern, hostname)) {
            return refuse(
                token.name,
                "hostname '${hostname.trim().ifBlank { "(none)" }}' does not match the token's pattern",
                sourceIp,
            )
        }

        val machineName = MachineTokenSupport.resolveName(token.namePattern)
        // The lifetime is in seconds and the clock in millis. For example, 3600 s gives now +
        // 3,600,000.
        val expiresAt = now + token.machineLifetimeSeconds * 1000L
        val machine = Machine(
            id = UUID.randomUUID(),
            name = machineName,
            publicKey = key,
            kind = EPHEMERAL_KIND,
            isApproved = true,
            isEnabled = true,
            createdAt = now,
            lastSeenAt = null,
            lastSeenIp = sourceIp,
            expiresAt = expiresAt,
            machineTokenId = token.id,
        )

        // Reading grants, inserting the machine, granting roles and the enrolled audit record all
        // share one transaction. A refusal inside it returns before the insert, so nothing is
        // written.
        val result = transaction { persistEnrollment(token, machine, machineName, expiresAt, sourceIp) }
        // A refusal from inside the transaction doesn't pass through refuse(), so its denial is
        // audited here, after the transaction has ended.
        if (result is EnrollOutcome.Refused) {
            auditLog.record(
                AuditActor.system(),
                MachineEnrollDenied(token.name, result.reason, sourceIp),
                outcome = AuditOutcome.DENIED,
                ip = sourceIp,
            )
        }
        if (result is EnrollOutcome.Enrolled) BurrowEventSink.record(BurrowEventSink.machineEnrolled, now)
        return result
    }

    /** Audit a refusal and hand it back. */
    private fun refuse(tokenName: String, reason: String, sourceIp: String?): EnrollOutcome.Refused {
        auditLog.record(
            AuditActor.system(),
            MachineEnrollDenied(tokenName, reason, sourceIp),
            outcome = AuditOutcome.DENIED,
            ip = sourceIp,
        )
        return EnrollOutcome.Refused(reason)
    }

    /**
     * A string that isn't base64 makes the decoder throw, and that becomes false. Only the decoded
     * length is checked, so any 32 bytes pass, for example 44 characters with one '=' pad.
     */
    private fun isValidPublicKey(publicKey: String): Boolean =
        runCatching { Base64.getDecoder().decode(publicKey).size == 32 }.getOrDefault(false)

    private fun persistEnrollment(
        token: MachineToken,
        machine: Machine,
        machineName: String,
        expiresAt: Long,
        sourceIp: String?,
    ): EnrollOutcome {
        val grants = tokenStore.getGrants(token.id)
        if (grants.isEmpty()) return EnrollOutcome.Refused("this token's projects no longer exist")

        machineStore.insert(machine)
        for ((projectId, roles) in grants) projectGrants.setCategories(machine.id, projectId, roles)

        auditLog.record(
            AuditActor.system(),
            MachineEnrolled(
                machineId = machine.id.toString(),
                machineName = machineName,
                tokenName = token.name,
                expiresAt = expiresAt,
            ),
            ip = sourceIp,
        )
        return EnrollOutcome.Enrolled(machine, token.name)
    }

    companion object {
        const val EPHEMERAL_KIND = "ephemeral"
    }
}
