package com.brinoza.burrow.backups.application

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.backups.model.BackupPolicyProvider
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import org.slf4j.LoggerFactory

/**
 * Runs the automatic policy. Does nothing while backups are off or no passphrase is set. A run that
 * came due while the server was down fires on the first check after start. Runs made through
 * [runNow] hold a lock, so two backups never run at once.
 */
class BackupScheduler(
    private val policies: BackupPolicyProvider,
    private val runner: BackupRunner,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    private val log = LoggerFactory.getLogger(BackupScheduler::class.java)
    private val lock = ReentrantLock()
    private var worker: Thread? = null

    /** Takes one backup now through the runner, waiting for any run already in progress. */
    fun runNow(actor: AuditActor, clientIp: String? = null): BackupRunner.Receipt =
        lock.withLock { runner.create(actor, clientIp) }

    /** The millisecond the next run is due, or null when the schedule is off. */
    fun nextDue(): Long? {
        val config = policies.loadConfig()
        if (!config.enabled) return null
        // With no recorded run the schedule is due at once. Otherwise a run at 1_000_000 with a
        // 60-minute interval is due at 1_000_000 + 3_600_000 = 4_600_000.
        return config.lastRunAt?.let { it + config.intervalMinutes * 60_000L } ?: clock()
    }

    fun start() {
        // A second call keeps the existing worker instead of starting another loop.
        if (worker != null) return
        worker = thread(name = "burrow-backup", isDaemon = true) { runLoop() }
    }

    private fun runIfDue() {
        val config = policies.loadConfig()
        // nextDue ignores the passphrase, so that check has to stay here.
        if (!config.enabled || !config.hasPassphrase) return
        val due = nextDue() ?: return
        if (clock() < due) return
        runNow(AuditActor.system())
    }

    /** Checks once a minute; a failed check is logged and the loop goes on. */
    private fun runLoop() {
        while (true) {
            // The sleep comes before the first check, so a run due at start fires about a minute
            // later. An interrupt during the sleep is not caught and ends the loop.
            Thread.sleep(INTERVAL_MILLIS)
            try {
                runIfDue()
            } catch (t: Throwable) {
                log.warn("backups: scheduler error ({})", t.message)
            }
        }
    }

    private companion object {
        const val INTERVAL_MILLIS = 60_000L
    }
}
