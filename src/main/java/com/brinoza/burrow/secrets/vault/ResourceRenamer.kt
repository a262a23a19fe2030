package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.secrets.model.ProjectRepository
import com.brinoza.burrow.secrets.model.SecretRepository
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Renames a resource within one project.
 */
class ResourceRenamer(
    private val projects: ProjectRepository,
    private val resources: SecretRepository,
    private val auditLog: AuditLog
) {
    /**
     * Renames the resource [resourceName] in project [projectSlug] to [newName]. The project
     * must exist, [newName] must be valid, [resourceName] must exist, and [newName] must not
     * be used by another resource of the project. A [newName] equal to the current name
     * counts as renamed. A rename is audited as an [AuditEvent.RenameSecret] carrying both names.
     */
    fun rename(
        projectSlug: String,
        resourceName: String,
        newName: String,
        actor: AuditActor,
        details: String?
    ): ResourceRenameResult {
        // The project is resolved first, so a missing project wins over an invalid name.
        val project = projects.findBySlug(projectSlug.trim().lowercase())
            ?: return ResourceRenameResult.ProjectNotFound

        // Trimmed but not lowercased, so case is kept. The equality check below is case-sensitive:
        // "token" to "Token" isn't a no-op.
        val candidate = newName.trim()
        // A non-null result from validateSecretName is the rejection reason, returned as-is.
        validateSecretName(candidate)?.let { return ResourceRenameResult.Invalid(it) }

        // Scope to the project, so the same resource name in another project is neither
        // matched nor blocking.
        val resource = resources.findByName(project.id, resourceName.trim())
            ?: return ResourceRenameResult.NotFound
        // Returns Renamed without a write or an audit entry when the name is unchanged.
        if (resource.name == candidate) return ResourceRenameResult.Renamed(candidate)

        // Runs only when the candidate differs from the current name, and only within this
        // project.
        if (resources.findByName(project.id, candidate) != null) {
            return ResourceRenameResult.NameTaken
        }

        // resource.name still holds the old name when the audit event is built, so the rename and
        // its record go in one transaction block.
        transaction {
            resources.rename(resource.id, candidate)
            auditLog.record(
                actor,
                AuditEvent.RenameSecret(project.slug, resource.name, candidate),
                ip = details
            )
        }
        return ResourceRenameResult.Renamed(candidate)
    }

    sealed interface ResourceRenameResult {
        /** Renamed (or already named [name]). */
        data class Renamed(val name: String) : ResourceRenameResult

        /** No such project to rename within. */
        data object ProjectNotFound : ResourceRenameResult

        /** No such resource in that project. */
        data object NotFound : ResourceRenameResult

        /** That name is already taken by another resource. */
        data object NameTaken : ResourceRenameResult

        /** The new name is malformed; [reason] explains why. */
        data class Invalid(val reason: String) : ResourceRenameResult
    }
}
