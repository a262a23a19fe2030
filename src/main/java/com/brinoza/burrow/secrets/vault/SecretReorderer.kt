/*
 * Validates a submitted ordering of secret names for one project environment and, if it names
 * exactly that environment's secrets, stores the order as secret ids and records an audit event.
 * Lookups run in sequence (project, environment, secret list, then per-name ids), and each can end
 * the call with its own result before anything is written.
 */
package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.secrets.model.EnvironmentRepository
import com.brinoza.burrow.secrets.model.ProjectRepository
import com.brinoza.burrow.secrets.model.SecretRepository
import org.jetbrains.exposed.sql.transactions.transaction

class SecretReorderer(
    private val projectStore: ProjectRepository,
    private val environmentStore: EnvironmentRepository,
    private val secretOrderStore: SecretRepository,
    private val auditLog: AuditLog,
) {
    sealed interface SecretReorderResult {
        data object Reordered : SecretReorderResult
        data object ProjectNotFound : SecretReorderResult
        data object EnvironmentNotFound : SecretReorderResult
        data class Invalid(val reason: String) : SecretReorderResult
    }

    fun reorderSecrets(
        projectSlug: String,
        environmentSlug: String,
        order: List<String>,
        actor: AuditActor,
        source: String?,
    ): SecretReorderResult {
        // Project and environment slugs are trimmed and lowercased, but secret names below are
        // only trimmed, so name matching is case-sensitive.
        val project = projectStore.findBySlug(projectSlug.trim().lowercase()) ?: return SecretReorderResult.ProjectNotFound
        val environment = environmentStore.findBySlug(project.id, environmentSlug.trim().lowercase())
            ?: return SecretReorderResult.EnvironmentNotFound

        val secrets = secretOrderStore.summaries(project.id, environment.id).map { it.secret.name }
        val names = order.map { it.trim() }
        // The submitted order must name every secret of the environment exactly once.
        if (names.size != secrets.size || names.toSet() != secrets.toSet()) {
            return SecretReorderResult.Invalid("Secret order is out of date — refresh and try again.")
        }

        // Ids are looked up by project rather than environment; a name that no longer resolves is
        // dropped by mapNotNull, and the size check below turns that into Invalid.
        val secretIds = names.mapNotNull { secretOrderStore.findByName(project.id, it)?.id }
        if (secretIds.size != names.size) {
            return SecretReorderResult.Invalid("Secret order is out of date — refresh and try again.")
        }

        transaction {
            secretOrderStore.saveOrder(environment.id, secretIds)
            // The audit event takes the stored slugs, not the raw arguments.
            auditLog.record(actor, AuditEvent.ReorderSecrets(project.slug, environment.slug, names), ip = source)
        }
        return SecretReorderResult.Reordered
    }
}
