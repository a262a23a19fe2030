package com.brinoza.burrow.machines.auth

import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.audit.events.AuditOutcome
import com.brinoza.burrow.machines.access.IpAccessPolicy
import com.brinoza.burrow.machines.access.Machine
import com.brinoza.burrow.machines.access.MachineRepository
import com.brinoza.burrow.machines.access.MachineAudits
import com.brinoza.burrow.platform.http.ClientAddressResolver
import io.ktor.server.application.ApplicationCall
import org.slf4j.LoggerFactory
import java.util.UUID

/**
 * Authenticates an incoming machine request by verifying its signature.
 *
 * The signature proves that the caller controls the private key registered
 * for the identified [Machine]. After the signature, the source address is
 * checked against the machine allowlist; a denial there is audited against
 * the machine.
 */
class RequestAuthenticator(
    private val machineRepository: MachineRepository,
    private val nonceStore: NonceStore,
    private val allowlist: IpAccessPolicy,
    private val auditRecorder: AuditLog,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    private val logger = LoggerFactory.getLogger(RequestAuthenticator::class.java)

    /** Outcome of authenticating a request. */
    sealed interface AuthResult {
        data class Failed(val reason: String) : AuthResult

        /**
         * The request is authenticated: it came from the holder of [machine]'s
         * private key, and presented client [channel] ([MachineKind]).
         */
        data class Ok(val machine: Machine, val channel: MachineKind) : AuthResult
    }

    /**
     * Authenticates [call] for [challengeType], with the signed header names
     * [signedHeaderNames].
     */
    fun authenticate(
        call: ApplicationCall,
        challengeType: String,
        signedHeaderNames: List<String>,
    ): AuthResult {
        val headers = call.request.headers
        // A value that is not a valid UUID becomes a Failed result rather than an exception.
        val machineId = headers["Ratel-Machine"]
            ?.let { runCatching { UUID.fromString(it.trim()) }.getOrNull() }
            ?: return AuthResult.Failed("Missing or malformed Ratel-Machine")
        val timestamp = headers["Ratel-Timestamp"]?.trim()?.toLongOrNull()
            ?: return AuthResult.Failed("Missing or malformed Ratel-Timestamp")
        val nonce = headers["Ratel-Nonce"]?.trim()?.takeIf { it.isNotEmpty() }
            ?: return AuthResult.Failed("Missing Ratel-Nonce")
        val signature = headers["Ratel-Signature"]?.trim()?.takeIf { it.isNotEmpty() }
            ?: return AuthResult.Failed("Missing Ratel-Signature")
        // A missing header becomes "", and that empty string is what the signature must cover.
        val client = headers["Ratel-Client"]?.trim().orEmpty()
        // One clock reading is used for the usability, skew and nonce checks, so they all judge
        // the same instant.
        val now = clock()

        // Only well-formed requests reach the repository lookup; header errors return before any
        // lookup.
        val machine = machineRepository.findById(machineId)
            ?: return AuthResult.Failed("Unknown machine")
        // A machine that is not usable at this time is rejected.
        if (!machine.isUsableAt(now)) {
            // Expiry gets its own reason; every other unusable state shares one generic reason.
            return AuthResult.Failed(if (machine.isExpiredAt(now)) "Machine has expired" else "Machine not permitted")
        }

        // A non-null reason from verify means failure. The nonce is consumed inside verify, so a
        // request later denied by the allowlist has still used up its nonce.
        RequestVerifier.verify(machine.publicKey, challengeType, signedHeaderNames, timestamp, nonce, client, signature, nonceStore, now)
            ?.let { return AuthResult.Failed(it) }

        // The source address must be on this burrow's machine allowlist, checked
        // only once the caller is authenticated as a known machine.
        val sourceDecision = allowlist.check(ClientAddressResolver.resolveClientAddress(call))
        if (sourceDecision is IpAccessPolicy.IpDecision.Denied) {
            // The message falls back to placeholder text, but the audit event and its ip receive
            // the raw value, which may be null.
            val sourceIp = sourceDecision.sourceIp ?: "an unknown address"
            // Audit a denial against the resolved machine.
            runCatching {
                auditRecorder.record(
                    actor = MachineAudits.toAuditActor(machine),
                    event = AuditEvent.MachineIpDenied(
                        machineName = machine.name,
                        sourceIp = sourceDecision.sourceIp,
                        attempted = challengeType,
                    ),
                    outcome = AuditOutcome.DENIED,
                    ip = sourceDecision.sourceIp,
                )
            }.onFailure { e ->
                logger.error("could not record a machine IP denial ({})", e.javaClass.simpleName)
            }
            return AuthResult.Failed("source address $sourceIp is not on this burrow's machine allowlist")
        }

        // An unrecognised or missing client parses to [MachineKind.HTTP].
        return AuthResult.Ok(machine, MachineKind.parse(client))
    }

}
