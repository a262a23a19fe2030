package com.brinoza.burrow.secrets.vault

import com.brinoza.burrow.audit.events.AuditActor
import com.brinoza.burrow.audit.events.AuditEvent
import com.brinoza.burrow.audit.events.AuditLog
import com.brinoza.burrow.secrets.model.ProjectRepository
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * Renames a project. The new name must be valid, the project must exist, and the new name
 * must not collide with another project; the rename is recorded to the audit log in the same
 * transaction as the change itself.
 */
class ProjectRenamer(
    private val projects: ProjectRepository,
    private val auditLog: AuditLog
) {
    /**
     * Renames the project [projectSlug] to [newName]; a [newName] equal to the current slug
     * counts as renamed, one taken by another project is an error. A rename is audited as an
     * [AuditEvent.RenameProject] carrying both old and new names.
     */
    fun rename(
        projectSlug: String,
        newName: String,
        actor: AuditActor,
        details: String?
    ): ProjectRenameResult {
        // The name is validated before the project is looked up. A malformed name therefore
        // reports Invalid even when the project doesn't exist.
        val candidate = newName.trim().lowercase()
        if (!ProjectCreator.slugPattern.matches(candidate)) {
            return ProjectRenameResult.Invalid(
                "Project name must be lowercase letters, digits, and hyphens, starting with a letter."
            )
        }
        // Runs only after the pattern check passes, so a name that fails both gets the pattern
        // message.
        if (candidate.length > ProjectCreator.maxSlugLength) {
            return ProjectRenameResult.Invalid(
                "A project name can't be longer than 64 characters."
            )
        }

        val project = projects.findBySlug(projectSlug.trim().lowercase())
            ?: return ProjectRenameResult.NotFound
        // Both sides are lowercased slugs. Renaming to the current name returns Renamed without a
        // write or an audit entry.
        if (project.slug == candidate) return ProjectRenameResult.Renamed(candidate)

        // Reached only when the candidate differs from the current slug, so the project's own slug
        // never reports SlugTaken.
        if (projects.existsBySlug(candidate)) return ProjectRenameResult.SlugTaken

        transaction {
            projects.rename(project.id, candidate)
            // project.slug is the slug read before the rename, so the event carries the old and
            // new names.
            auditLog.record(actor, AuditEvent.RenameProject(project.slug, candidate), ip = details)
        }
        return ProjectRenameResult.Renamed(candidate)
    }

    sealed interface ProjectRenameResult {
        /** Renamed (or already named [slug]). */
        data class Renamed(val slug: String) : ProjectRenameResult

        /** No such project to rename. */
        data object NotFound : ProjectRenameResult

        /** That name is already taken by another project. */
        data object SlugTaken : ProjectRenameResult

        /** The new name is malformed; [reason] explains why. */
        data class Invalid(val reason: String) : ProjectRenameResult
    }
}
