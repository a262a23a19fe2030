package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.secrets.model.EnvironmentRepository
import com.brinoza.burrow.secrets.model.ProjectRepository
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Encapsulates the delete-environment use case.
 *
 * Resolves the project and environment, refuses protected environments and
 * deletes the environment together with an audit event in one transaction.
 */
class EnvironmentDeleter
    (
    private val projectStore: ProjectRepository,
    private val environmentStore: EnvironmentRepository,
    private val auditLog: AuditLog,
) {
    /**
     * Outcome of a delete request.
     */
    sealed interface DeleteResult {
        data object Deleted : DeleteResult

        data object NotFound : DeleteResult

        data object Protected : DeleteResult
    }

    /**
     * Deletes the requested environment if permitted.
     */
    fun delete(
        projectSlug: String,
        environmentSlug: String,
        actor: AuditActor,
        ip: String?,
    ): DeleteResult {
        // Slug normalisation matches SecretCreator.
        val slug = projectSlug.trim().lowercase()
        // A missing project and a missing environment both give NotFound, so callers cannot tell
        // which one was absent.
        val project =
            projectStore.findBySlug(slug)
                ?: return DeleteResult.NotFound
        val envSlug = environmentSlug.trim().lowercase()
        val environment =
            environmentStore.findBySlug(project.id, envSlug)
                ?: return DeleteResult.NotFound
        // A default environment is never deleted, whatever the actor.
        if (environment.isDefault) return DeleteResult.Protected

        // The delete and its audit event commit together, so neither is recorded without the
        // other.
        transaction {
            environmentStore.delete(environment.id)
            auditLog.record(
                actor,
                AuditEvent.DeleteEnvironment(project.slug, environment.slug),
                ip = ip,
            )
        }
        return DeleteResult.Deleted
    }
}
