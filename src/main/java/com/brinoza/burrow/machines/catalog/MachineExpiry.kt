package com.brinoza.burrow.machines.catalog

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent.MachineExpired
import com.brinoza.burrow.audit.events.AuditEvent.MachineTokenExpired
import com.brinoza.burrow.audit.events.AuditEvent.MachinesPurged
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.machines.access.AccessPolicy
import com.brinoza.burrow.machines.access.Machine
import com.brinoza.burrow.machines.access.MachineTokenStore
import com.brinoza.burrow.machines.access.MachineRepository
import com.brinoza.burrow.machines.access.MachineToken
import com.brinoza.burrow.platform.console.BurrowEventSink
import java.util.UUID
import org.jetbrains.exposed.sql.transactions.transaction
import org.slf4j.LoggerFactory

/**
 * Retires ephemeral machines and machine tokens whose lifetime has lapsed.
 *
 * [sweep] makes one pass: expire due machines and tokens, then purge machines
 * that have been expired for longer than [RETENTION_MS]. [start] runs it every
 * [SWEEP_INTERVAL_MS] on a daemon thread.
 */
class MachineExpiry(
    private val machines: MachineRepository,
    private val tokens: MachineTokenStore,
    private val grants: AccessPolicy,
    private val audit: AuditLog,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val log = LoggerFactory.getLogger(MachineExpiry::class.java)
    private var sweepThread: Thread? = null

    /** Start the periodic sweep. Does nothing if already started. */
    fun start() {
        if (sweepThread != null) return
        // One instance starts at most one thread, because a second call returns early.
        val thread = Thread { runSweepLoop() }
        // As a daemon, the thread doesn't keep the JVM alive.
        thread.isDaemon = true
        thread.name = "burrow-machine-expiry"
        thread.start()
        sweepThread = thread
    }

    /** One pass: expire machines and tokens whose lifetime lapsed, then purge the long-expired machines. */
    fun sweep() {
        val now = clock()
        expireMachines(now)
        expireTokens(now)
        // RETENTION_MS is 2,592,000,000 ms (30 days). Machines that expired before now minus that
        // are purged.
        purgeExpired(now - RETENTION_MS)
    }

    private fun expireMachines(now: Long) {
        val due = machines.findUnauditedExpiredBefore(now)
        if (due.isEmpty()) return

        // One lookup per token, not per machine.
        val tokenNames = due.mapNotNull { it.machineTokenId }.distinct()
            .associateWith { tokens.findById(it)?.name }

        var expired = false
        for (machine in due) {
            // Each machine is marked and audited in its own transaction.
            try {
                // The flag is set inside the transaction lambda. The event is published once per
                // pass if any machine was marked.
                transaction { if (expireMachine(machine, now, tokenNames)) expired = true }
            } catch (t: Throwable) {
                // A failure on one machine doesn't stop the sweep.
                log.warn("could not record expiry of machine {} ({})", machine.id, t.message)
            }
        }
        if (expired) BurrowEventSink.record(BurrowEventSink.machineExpired, now)
    }

    private fun expireTokens(now: Long) {
        for (token in tokens.findExpiredUnaudited(now)) {
            try {
                transaction { expireToken(token, now) }
            } catch (t: Throwable) {
                // A failure on one token doesn't stop the sweep.
                log.warn("could not record expiry of machine token {} ({})", token.id, t.message)
            }
        }
    }

    private fun purgeExpired(cutoff: Long) {
        val retired = machines.findExpiredBefore(cutoff)
        if (retired.isEmpty()) return

        // All purges share one transaction, so one failure rolls back the whole batch. The
        // exception reaches the sweep loop's handler.
        transaction { purgeMachines(retired) }
        log.info("removed {} expired machine(s) past the retention window", retired.size)
    }

    /** Mark one machine expired and audit it; `false` if it wasn't marked. */
    private fun expireMachine(machine: Machine, now: Long, tokenNames: Map<UUID, String?>): Boolean {
        // When markExpiredAudited reports no change, nothing is audited, so a machine gets no second
        // expiry record.
        if (!machines.markExpiredAudited(machine.id, now)) return false

        val target = machine.id.toString()
        val tokenName = machine.machineTokenId?.let { tokenNames[it] }
        audit.record(
            AuditActor.system(),
            event = MachineExpired(target, machine.name, tokenName),
        )
        return true
    }

    /** Mark one token expired and audit it. */
    private fun expireToken(token: MachineToken, now: Long) {
        if (!tokens.markAudited(token.id, now)) return

        audit.record(
            AuditActor.system(),
            event = MachineTokenExpired(token.name),
        )
    }

    /** Remove machines past retention — grants first, then the rows. */
    private fun purgeMachines(machines: List<Machine>) {
        for (machine in machines) {
            // Grants are revoked before the machine row is deleted.
            grants.deleteByMachine(machine.id)
            this.machines.delete(machine.id)
        }
        val names = machines.map { it.name }
        audit.record(
            AuditActor.system(),
            event = MachinesPurged(machines.size, names),
        )
    }

    private fun runSweepLoop() {
        while (true) {
            // The first sweep runs one interval after start(). An interrupt during the sleep isn't
            // caught, so it ends the thread.
            Thread.sleep(SWEEP_INTERVAL_MS)
            try {
                sweep()
            } catch (t: Throwable) {
                log.warn("machine expiry sweep failed ({})", t.message)
            }
        }
    }

    private companion object {
        const val SWEEP_INTERVAL_MS = 30_000L

        /** How long an expired machine is kept before it is purged. */
        const val RETENTION_MS = 30L * 24 * 60 * 60 * 1000
    }
}
