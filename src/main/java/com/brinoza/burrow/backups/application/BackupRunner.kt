package com.brinoza.burrow.backups.application

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.audit.events.AuditOutcome
import com.brinoza.burrow.backups.model.BackupConfig
import com.brinoza.burrow.backups.model.BackupPolicyProvider
import com.brinoza.burrow.platform.console.BurrowEventSink
import com.brinoza.burrow.platform.database.ClusterDump
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.sql.Connection

/**
 * The on-demand backup operation: check the configured directory, dump the
 * cluster to a staging dir, pack it into an archive in the backup directory,
 * prune old archives, record the outcome, and audit it.
 *
 * The dump and archive work runs through [taskRunner]; the staging directory
 * is removed afterwards in every case.
 *
 * Failures are returned, not thrown (see [Receipt]): a missing passphrase, an
 * unusable directory or an exception during the dump or archive step becomes
 * a [Receipt.Failed].
 */
public class BackupRunner(
    private val settings: BackupPolicyProvider,
    private val storage: BackupStore,
    private val connectionFactory: () -> Connection,
    /** The whole master keyring as `version|base64` lines, packed into each archive. */
    private val keyringProvider: () -> String,
    private val taskRunner: (() -> Receipt) -> Receipt = { it() },
    private val burrowVersion: String,
    private val auditLogger: AuditLog,
    private val workDir: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val logger: Logger = LoggerFactory.getLogger(BackupRunner::class.java)

    /** Runs a backup now and returns its outcome. */
    public fun create(actor: AuditActor, clientIp: String? = null): Receipt {
        // One timestamp drives the refresh, the archive file name and the success or failure
        // records, so they all agree.
        val now = clock()
        settings.markRunStarted(now)
        // The passphrase is checked before the directory, so a missing passphrase is reported even
        // when the directory is also unusable.
        val passphrase = settings.readPassphrase() ?: return recordFailure(actor, clientIp, now, "No backup passphrase is set.")
        val config = settings.loadConfig()
        val directory = storage.directoryFor(config.directory)

        storage.checkWritable(directory)?.let { return recordFailure(actor, clientIp, now, it) }

        // Clearing the staging directory before use keeps files left by an earlier interrupted run
        // out of this dump.
        val staging = File(workDir, "backup-staging").apply { deleteRecursively() }
        return try {
            taskRunner {
                performBackup(now, directory, staging, passphrase, config, actor, clientIp)
            }
        } catch (e: Exception) {
            // An unexpected throw from the dump/archive step (or the task
            // runner) is reported as a failed backup with its message.
            recordFailure(actor, clientIp, now, e.message ?: e.javaClass.simpleName)
        } finally {
            // This runs on success, on a returned failure and on a throw.
            staging.deleteRecursively()
        }
    }

    private fun performBackup(
        now: Long,
        directory: File,
        staging: File,
        passphrase: String,
        config: BackupConfig,
        actor: AuditActor,
        clientIp: String?,
    ): Receipt {
        // The connection is closed before the archive is packed, so it is not held during
        // compression.
        val serverMajor = connectionFactory().use { connection ->
            val major = queryServerMajorVersion(connection)
            ClusterDump.dump(connection, staging, major)
            major
        }
        val fileName = storage.fileNameFor(now)
        val archive = File(directory, fileName)
        BackupArchive.create(
            target = archive,
            dumpDir = staging,
            keyring = keyringProvider(),
            passphrase = passphrase,
            dbMajor = serverMajor,
            burrowVersion = burrowVersion,
            takenAt = now,
        )
        val sizeBytes = archive.length()
        val pruned = storage.prune(directory, config.keep)
        // Success is recorded only after the archive is written and pruning has run. If pruning,
        // recording or auditing throws, create reports a failure even though the archive file
        // already exists.
        settings.markRunSucceeded(now)
        auditLogger.record(actor, AuditEvent.TakeBackup(fileName, sizeBytes, pruned), ip = clientIp)
        BurrowEventSink.record(BurrowEventSink.backupFinished, now)
        logger.info("backups: wrote {} ({} bytes), pruned {}", fileName, sizeBytes, pruned)
        return Receipt.Ok(fileName, sizeBytes, pruned)
    }

    // For example, 160002 gives 16.
    private fun queryServerMajorVersion(connection: Connection): Int =
        connection.createStatement().use { stmt ->
            stmt.executeQuery("SHOW server_version_num").use { rs ->
                // The major version is `server_version_num` divided by 10000; 0 if no row.
                if (rs.next()) rs.getInt(1) / 10000 else 0
            }
        }

    private fun recordFailure(actor: AuditActor, clientIp: String?, at: Long, reason: String): Receipt.Failed {
        settings.markRunFailed(reason, at)
        auditLogger.record(actor, AuditEvent.BackupFailed(reason), AuditOutcome.FAILURE, clientIp)
        BurrowEventSink.record(BurrowEventSink.backupFailed, at)
        logger.warn("backups: {}", reason)
        return Receipt.Failed(reason)
    }

    /** The outcome of an on-demand backup. */
    public sealed interface Receipt {
        public data class Ok(
            val name: String,
            val sizeBytes: Long,
            val pruned: Int,
        ) : Receipt

        public data class Failed(val reason: String) : Receipt
    }
}
