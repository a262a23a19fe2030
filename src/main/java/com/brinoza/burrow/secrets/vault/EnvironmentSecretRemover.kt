/*
 * Removes one named secret from one environment of a project. It looks up the project, then the
 * environment, then the secret, and returns a distinct result for whichever is missing first. It
 * then unbinds the secret, drops it if it is now unbound, and records an audit event, all inside
 * one database transaction. Every outcome is returned as a RemoveResult value rather than thrown.
 */
package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.secrets.model.EnvironmentRepository
import com.brinoza.burrow.secrets.model.ProjectRepository
import com.brinoza.burrow.secrets.model.SecretRepository
import org.jetbrains.exposed.sql.transactions.transaction

class EnvironmentSecretRemover(
    private val projectRepository: ProjectRepository,
    private val environmentRepository: EnvironmentRepository,
    private val secretBindingRepository: SecretRepository,
    private val auditLogger: AuditLog,
) {
    fun remove(
        projectSlug: String,
        environmentSlug: String,
        secretName: String,
        actor: AuditActor,
        ip: String?,
    ): RemoveResult {
        // Project and environment slugs are trimmed and lowercased, so " Acme " finds acme. The
        // secret name at 29 is only trimmed, so its case must match exactly.
        val project = projectRepository.findBySlug(projectSlug.trim().lowercase())
            ?: return RemoveResult.ProjectNotFound
        val environment = environmentRepository.findBySlug(project.id, environmentSlug.trim().lowercase())
            ?: return RemoveResult.EnvironmentNotFound
        val secret = secretBindingRepository.findByName(project.id, secretName.trim())
            ?: return RemoveResult.NotFound

        return transaction {
            // unbind reports how many bindings it removed. Zero means the secret exists in the
            // project but not in this environment, so nothing is deleted or audited.
            if (secretBindingRepository.unbind(secret.id, environment.id) == 0) {
                return@transaction RemoveResult.NotFound
            }

            // The secret itself goes once no environment holds it any more.
            if (!secretBindingRepository.hasBindings(secret.id)) {
                secretBindingRepository.delete(secret.id)
            }

            // The audit entry is written only after a binding was actually removed, and it names
            // the stored slugs and name rather than the caller's raw input.
            auditLogger.record(
                actor,
                AuditEvent.DeleteSecret(project.slug, environment.slug, secret.name),
                ip = ip,
            )

            RemoveResult.Deleted
        }
    }

    sealed interface RemoveResult {
        data object Deleted : RemoveResult
        data object NotFound : RemoveResult
        data object ProjectNotFound : RemoveResult
        data object EnvironmentNotFound : RemoveResult
    }
}
